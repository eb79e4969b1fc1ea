/*
 * Exposes the e-commerce console HTTP API for payment providers, payment methods and their links
 * to sales channels, with each route documented for OpenAPI through springdoc builders. Each
 * handler reads path variables or a JSON body from the ServerRequest, hands the values to
 * PaymentMethodService, and maps the emitted result to a response. Create and update validate the
 * body with the injected Validator before calling the service. The two provider routes only read,
 * while the payment method routes cover list, get, create, update and delete.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Registered as a Spring bean so the endpoint is picked up as a CustomEndpoint, and Lombok builds
 * a constructor over the three final fields for injection.
 */
@Component
@RequiredArgsConstructor
class PaymentMethodConsoleRouter implements CustomEndpoint {

    /**
     * Shared by every operation below so the generated API docs group them under one tag.
     */
    private static final String TAG = "EcommercePaymentMethodConsole";

    private final PaymentMethodService paymentMethodService;
    /**
     * Used only by getProvider and getPaymentMethod to turn path text into typed values.
     */
    private final ConversionService conversionService;
    /**
     * Checks PaymentMethodRequest bodies in createPaymentMethod and updatePaymentMethod; the sales
     * channel body is not validated.
     */
    private final Validator validator;

    /**
     * All routes from endpoint() are served under this API group and version, so changing the
     * string moves every path.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Each route pairs a handler method reference with its OpenAPI metadata; the path variable
     * names declared here must match the names each handler passes to pathVariable, or the lookup
     * fails at request time.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            // Provider endpoints (read-only)
            .GET("/payment-providers", this::listProviders,
                builder -> builder.operationId("listPaymentProviders")
                    .tag(TAG)
                    .description("获取所有支付提供商（包含 FormKit Schema）")
                    .response(responseBuilder()
                        .implementationArray(PaymentProviderResponse.class)
                    )
            )
            .GET("/payment-providers/{provider}", this::getProvider,
                builder -> builder.operationId("getPaymentProvider")
                    .tag(TAG)
                    .description("获取指定支付提供商信息")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("provider")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementation(PaymentProviderResponse.class)
                    )
            )
            // Payment method endpoints (CRUD)
            .GET("/payment-methods", this::listPaymentMethods,
                builder -> builder.operationId("listPaymentMethods")
                    .tag(TAG)
                    .description("获取所有支付方式")
                    .response(responseBuilder()
                        .implementationArray(PaymentMethodResponse.class)
                    )
            )
            .GET("/payment-methods/{id}", this::getPaymentMethod,
                builder -> builder.operationId("getPaymentMethod")
                    .tag(TAG)
                    .description("根据 ID 获取支付方式")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder()
                        .implementation(PaymentMethodResponse.class)
                    )
            )
            .POST("/payment-methods", this::createPaymentMethod,
                builder -> builder.operationId("createPaymentMethod")
                    .tag(TAG)
                    .description("创建支付方式")
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(PaymentMethodRequest.class)
                    )
                    .response(responseBuilder()
                        .responseCode("201")
                        .implementation(PaymentMethodResponse.class)
                    )
            )
            .PUT("/payment-methods/{id}", this::updatePaymentMethod,
                builder -> builder.operationId("updatePaymentMethod")
                    .tag(TAG)
                    .description("更新支付方式")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(PaymentMethodRequest.class)
                    )
                    .response(responseBuilder()
                        .implementation(PaymentMethodResponse.class)
                    )
            )
            .DELETE("/payment-methods/{id}", this::deletePaymentMethod,
                builder -> builder.operationId("deletePaymentMethod")
                    .tag(TAG)
                    .description("删除支付方式")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder()
                        .responseCode("204")
                    )
            )
            // Sales channel association endpoints
            .GET("/sales-channels/{salesChannelId}/payment-methods",
                this::listPaymentMethodsBySalesChannel,
                builder -> builder.operationId("listPaymentMethodsBySalesChannel")
                    .tag(TAG)
                    .description("获取销售渠道配置的支付方式")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("salesChannelId")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(PaymentMethodResponse.class)
                    )
            )
            .PUT("/sales-channels/{salesChannelId}/payment-methods",
                this::configurePaymentMethodsForSalesChannel,
                builder -> builder.operationId("configurePaymentMethodsForSalesChannel")
                    .tag(TAG)
                    .description("为销售渠道配置支付方式")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("salesChannelId")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(PaymentMethodIdsRequest.class)
                    )
                    .response(responseBuilder()
                        .responseCode("204")
                    )
            )
            .build();
    }

    // Provider handlers
    private Mono<ServerResponse> listProviders(ServerRequest request) {
        // MANUAL is dropped from the list, so clients see every provider the service emits except
        // that one; getProvider has no such filter and can still return it by name.
        return paymentMethodService.listProviders()
            .filter(p -> !PaymentProvider.MANUAL.equals(p.getProvider()))
            .collectList()
            .flatMap(providers -> ServerResponse.ok().bodyValue(providers));
    }

    private Mono<ServerResponse> getProvider(ServerRequest request) {
        // The path text goes through the ConversionService rather than a direct parse, so how a
        // name maps to a PaymentProvider depends on the converters registered there.
        var provider = conversionService.convert(
            request.pathVariable("provider"),
            PaymentProvider.class
        );
        // When the service Mono completes empty, flatMap produces no ServerResponse here.
        return paymentMethodService.getProvider(provider)
            .flatMap(p -> ServerResponse.ok().bodyValue(p));
    }

    // Payment method handlers
    private Mono<ServerResponse> listPaymentMethods(ServerRequest request) {
        // The service Flux is gathered into one list so the body is a single JSON array; an empty
        // Flux yields an empty array with status 200.
        return paymentMethodService.listAll()
            .collectList()
            .flatMap(methods -> ServerResponse.ok().bodyValue(methods));
    }

    private Mono<ServerResponse> getPaymentMethod(ServerRequest request) {
        // Unlike the other id routes, this one converts through the ConversionService instead of
        // Long.parseLong.
        var id = conversionService.convert(
            request.pathVariable("id"),
            Long.class
        );
        // When the service Mono completes empty, no response is built in this handler.
        return paymentMethodService.getById(id)
            .flatMap(method -> ServerResponse.ok().bodyValue(method));
    }

    /**
     * Validation runs inside the reactive chain, after the body is decoded and before the service
     * is called. A failed check ends the chain with RequestBodyValidationException, so create is
     * never reached and no 201 is sent.
     */
    private Mono<ServerResponse> createPaymentMethod(ServerRequest request) {
        return request.bodyToMono(PaymentMethodRequest.class)
            .flatMap(body -> {
                // validateObject returns an Errors object instead of throwing, so the hasErrors
                // check below decides the outcome.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                // Passes the unchanged body on so the next flatMap can hand it to the service.
                return Mono.just(body);
            })
            .flatMap(paymentMethodService::create)
            .flatMap(method -> ServerResponse.status(HttpStatus.CREATED).bodyValue(method));
    }

    /**
     * Follows the same validate-then-call order as createPaymentMethod, but answers 200 with the
     * updated method.
     */
    private Mono<ServerResponse> updatePaymentMethod(ServerRequest request) {
        // The id is parsed eagerly, before the reactive chain is built, so text such as "abc"
        // throws NumberFormatException straight from the handler instead of as a Mono error.
        var id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(PaymentMethodRequest.class)
            .flatMap(body -> {
                // The body is checked before update(id, body) runs, so an invalid body leaves the
                // stored method unchanged.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> paymentMethodService.update(id, body))
            .flatMap(method -> ServerResponse.ok().bodyValue(method));
    }

    /**
     * Parses the id eagerly like updatePaymentMethod, with the same NumberFormatException on
     * non-numeric text.
     */
    private Mono<ServerResponse> deletePaymentMethod(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // then() waits for the delete to complete before building the 204, and an error from
        // delete propagates instead of the empty response.
        return paymentMethodService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    // Sales channel association handlers
    private Mono<ServerResponse> listPaymentMethodsBySalesChannel(ServerRequest request) {
        // Parses eagerly like the other id routes; the service Flux is then gathered into one
        // array, which is empty when the channel has no methods.
        var salesChannelId = Long.parseLong(request.pathVariable("salesChannelId"));
        return paymentMethodService.listBySalesChannel(salesChannelId)
            .collectList()
            .flatMap(methods -> ServerResponse.ok().bodyValue(methods));
    }

    /**
     * Replaces or sets the payment methods for one channel from a list of ids and answers 204 with
     * no body.
     */
    private Mono<ServerResponse> configurePaymentMethodsForSalesChannel(ServerRequest request) {
        var salesChannelId = Long.parseLong(request.pathVariable("salesChannelId"));
        // The body is passed to the service without validation, and paymentMethodIds is forwarded
        // as decoded, null included. If the request has no body, bodyToMono completes empty, the
        // service is not called, and then() still sends 204.
        return request.bodyToMono(PaymentMethodIdsRequest.class)
            .flatMap(body -> paymentMethodService.configureForSalesChannel(
                salesChannelId,
                body.paymentMethodIds()
            ))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Request body for configuring payment methods on a sales channel.
     */
    record PaymentMethodIdsRequest(List<Long> paymentMethodIds) {
    }
}
