/*
 * Runs the shop checkout flow as WebFlux functional routes that are also documented for OpenAPI. A
 * form POST to prepare builds a checkout context, stores it in the web session and redirects to
 * the checkout page. That page renders the context with the sales channel's payment methods and
 * the customer's addresses. A submit POST checks the license, validates the form, applies it to
 * the same session context, re-prices it, creates an order and redirects to the order's payment
 * page. Render and submit both redirect to /shop/cart unless the session holds a context whose id
 * matches the path, so prepare has to run first.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.util.BindUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.license.CheckLicense;

@Slf4j
@Component
@RequiredArgsConstructor
class CheckoutThemeRouter {

    private final CheckoutService checkoutService;

    private final OrderService orderService;

    private final Validator validator;

    private final CustomerService customerService;

    private final UserAddressRepository userAddressRepository;

    private final SalesChannelResolver salesChannelResolver;

    private final PaymentMethodService paymentMethodService;

    private final UserAddressService userAddressService;

    private final ShopService shopService;

    /**
     * The three cache arguments set how long a true value, an error and an empty completion are
     * kept. A true result is reused for one minute, while false and errors are re-checked on the
     * next subscription. An empty result is also kept for one minute, and during that time submit
     * fails through its switchIfEmpty.
     */
    private final Mono<Boolean> checkLicense = CheckLicense.hasLicensedMono("product-halo-commercial")
        .cache(
            // cache for 1 minute if licensed, otherwise do not cache
            licensed -> licensed ? Duration.ofMinutes(1) : Duration.ZERO,
            t -> Duration.ZERO,
            () -> Duration.ofMinutes(1)
        );


    /**
     * Every route is wrapped by the shop-disabled filter added at the end of the chain, so the
     * filter decides before any handler runs.
     */
    @Bean
    RouterFunction<ServerResponse> checkoutThemeRouters() {
        // The record is only used as the documented response schema of the render route; the
        // handler never builds it and renders a map instead.
        record CheckoutRenderModel(CheckoutContext context,
                                   List<PaymentMethodResponse> paymentMethods) {
        }

        // Routes are matched in the order they are added, so the literal success path must come
        // before the {contextId} pattern or "success" would be treated as a context id.
        return SpringdocRouteBuilder.route()
            .GET("/shop/checkout/success", serverRequest -> ServerResponse.ok()
                .render("shop/checkout-success"), builder -> builder
                .operationId("RenderCheckoutSuccessPage")
                .tag("ShopTemplate")
                .response(responseBuilder().implementation(Void.class)))
            .GET("/shop/checkout/{contextId}", this::renderCheckoutPage, builder -> builder
                .operationId("RenderCheckoutPage")
                .tag("ShopTemplate")
                .description("Render the checkout page.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("contextId")
                    .description("The checkout context id.")
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder().implementation(CheckoutRenderModel.class)))
            .POST("/shop/checkout/prepare", this::prepareCheckout, builder -> builder
                .operationId("PrepareCheckout")
                .tag("Shop")
                .description("Prepare the checkout data.")
                .requestBody(
                    requestBodyBuilder().content(contentBuilder()
                        .mediaType(APPLICATION_FORM_URLENCODED_VALUE)
                        .schema(schemaBuilder().implementation(PrepareCheckoutRequest.class)))
                )
            )
            .POST("/shop/checkout/{contextId}/submit", serverRequest -> {
                // limit submit if license is not valid
                final var permissionCheck = checkLicense
                    .filter(Boolean::booleanValue)
                    .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                        "Halo 商业版授权未激活，无法使用此功能。请尝试联系管理员。"
                    )))
                    .then();
                // submitCheckout is called while the chain is assembled, but its Mono is
                // subscribed only after the license check completes without error. When the
                // license check fails, nothing is bound, validated or ordered.
                return permissionCheck.then(submitCheckout(serverRequest));
            }, builder -> builder
                .operationId("SubmitCheckout")
                .tag("Shop")
                .description("Submit the checkout and create an order.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("contextId")
                    .description("The checkout context id.")
                    .required(true)
                    .implementation(String.class))
                .requestBody(requestBodyBuilder()
                    .content(contentBuilder().mediaType(APPLICATION_FORM_URLENCODED_VALUE)
                        .schema(schemaBuilder().implementation(CheckoutSubmitRequest.class)))
                )
            )
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * Binds and validates the form, then works on the session context. The order is re-priced,
     * created, the context is cleaned up, and the response redirects to payment.
     */
    private Mono<ServerResponse> submitCheckout(ServerRequest serverRequest) {
        final var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bind(CheckoutSubmitRequest.class)
            .flatMap(form -> {
                // Validation errors are raised as RequestBodyValidationException, so the session
                // is never read for an invalid form.
                final var errors = validator.validateObject(form);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(form);
            })
            .flatMap(form -> {
                return serverRequest.session().flatMap(session -> {
                    final var checkoutContext =
                        CheckoutService.getCheckoutContextFromSession(session);
                    // A missing context, or one prepared for another id, gives a 302 to the cart
                    // instead of an error, for example after the context was already cleaned up by
                    // an earlier submit.
                    if (checkoutContext == null
                        || !Objects.equals(contextId, checkoutContext.getId())) {
                        return ServerResponse.status(HttpStatus.FOUND)
                            .location(URI.create("/shop/cart"))
                            .build();
                    }

                    // The form's choices are written into the session context before pricing, so
                    // the recalculation below sees them.
                    form.apply(checkoutContext);

                    // Pricing is checked first, the customer second and the order third. The
                    // context is cleaned up only after an order exists, so an order-creation error
                    // leaves it in the session for another attempt.
                    return checkIfPriceChanged(checkoutContext)
                        .then(resolveCustomer())
                        .flatMap(customer -> orderService.createOrder(customer.getId(),
                            checkoutContext))
                        .doOnNext(orderCreateResponse -> {
                            if (log.isDebugEnabled()) {
                                log.debug("Created order: {}", orderCreateResponse);
                            }
                        })
                        .flatMap(orderCreateResponse -> checkoutService
                            .cleanUpContext(serverRequest.exchange(), checkoutContext)
                            .thenReturn(orderCreateResponse)
                        )
                        .flatMap(orderCreateResponse -> {
                            // The {orderCode} placeholder is expanded and encoded by the builder,
                            // so an order code of "A1" gives /shop/order/A1/payments.
                            var location = UriComponentsBuilder.fromPath(
                                    "/shop/order/{orderCode}/payments")
                                .build(orderCreateResponse.order().orderCode());
                            return ServerResponse.status(HttpStatus.FOUND)
                                .location(location)
                                .build();
                        });
                });
            });
    }

    /**
     * Recalculates the context and compares the new result with the one stored in it using equals.
     * Any difference, and also an empty recalculation, becomes a ServerWebInputException, so the
     * buyer must review the new price.
     */
    private Mono<Void> checkIfPriceChanged(CheckoutContext checkoutContext) {
        return checkoutService.calculate(checkoutContext)
            .filter(calculateResult -> Objects.equals(calculateResult,
                checkoutContext.getCalculateResult())
            )
            .switchIfEmpty(Mono.error(new ServerWebInputException(
                "The price has changed, please review your order before submitting."))
            )
            .then();
    }

    /**
     * Unlike resolveAuthenticatedCustomerId, this fails when there is no authenticated user,
     * because an order needs a customer id. The customer record is looked up or created from the
     * current username.
     */
    private Mono<Customer> resolveCustomer() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername())
            .flatMap(customerService::ensureCustomerByUserId)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Customer must be authenticated to submit checkout.")));
    }

    /**
     * Reads the context from the session and rejects a missing or mismatched one the same way
     * submit does.
     */
    private Mono<ServerResponse> renderCheckoutPage(ServerRequest serverRequest) {
        final var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session().flatMap(session -> {
            final var checkoutContext =
                CheckoutService.getCheckoutContextFromSession(session);
            if (checkoutContext == null || !Objects.equals(contextId,
                checkoutContext.getId())) {
                return ServerResponse.status(HttpStatus.FOUND)
                    .location(URI.create("/shop/cart"))
                    .build();
            }
            // Payment methods are collected into a list before rendering. Addresses are passed to
            // the model as an unresolved Flux, which is empty when there is no current username.
            return paymentMethodService.listBySalesChannelPublic(
                    checkoutContext.getSalesChannelId(), serverRequest.exchange())
                .collectList()
                .flatMap(paymentMethods -> ServerResponse.ok().render("shop/checkout",
                    Map.of("context", checkoutContext,
                        "paymentMethods", paymentMethods,
                        "addresses", SecurityUtils.currentUsername()
                            .flatMap(customerService::ensureCustomerByUserId)
                            .flatMapMany(customer -> userAddressRepository
                                .findAllByCustomerIdOrderByUpdatedAtDesc(customer.getId())))));
        });
    }

    /**
     * Binds the form with the shared validator plus the form's own validator, then resolves the
     * sales channel and the optional customer. The new context is created, tagged with the channel
     * id, saved in the session and followed by a redirect to its checkout page.
     */
    private Mono<ServerResponse> prepareCheckout(ServerRequest serverRequest) {
        return BindUtils.bindAndValidate(PrepareCheckoutRequest.class, webDataBinder -> {
                webDataBinder.addValidators(validator,
                    PrepareCheckoutRequest.PrepareCheckoutFormValidator.INSTANCE);
            }, serverRequest.exchange())
            .flatMap(request -> salesChannelResolver.resolve(serverRequest.exchange())
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "Cannot resolve sales channel from the request."
                        + " Please ensure that the request contains valid sales channel information."
                )))
                .flatMap(salesChannel -> resolveAuthenticatedCustomerId()
                    .flatMap(optionalCustomerId -> checkoutService.createContext(
                        optionalCustomerId.orElse(null), request))
                    .doOnNext(context -> context.setSalesChannelId(salesChannel.getId()))
                )
            )
            .flatMap(context -> serverRequest.session()
                .doOnNext(
                    session -> CheckoutService.saveCheckoutContextToSession(session, context))
                .thenReturn(context))
            .flatMap(context -> ServerResponse.status(HttpStatus.FOUND)
                .location(URI.create("/shop/checkout/" + context.getId()))
                .build());
    }

    /**
     * Wraps the id in Optional so a guest yields Optional.empty instead of an empty Mono. An empty
     * Mono would end the flatMap chain in prepareCheckout before a context is created.
     */
    private Mono<Optional<Long>> resolveAuthenticatedCustomerId() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername())
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());
    }
}
