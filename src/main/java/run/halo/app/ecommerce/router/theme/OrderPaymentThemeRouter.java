/*
 * Registers two theme routes on /shop/order/{orderCode}/payments, and both render the
 * shop/order-payments template. GET shows the order with the payment methods available to it. POST
 * binds a form-encoded PaymentInitiateRequest and starts a payment for the order. Both take the
 * customer id from the signed-in username through customerService, never from the request, and put
 * the service results straight into the model. shopService's shop-disabled filter wraps both
 * routes.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.SecurityUtils;

@Component
@RequiredArgsConstructor
class OrderPaymentThemeRouter {

    private final OrderService orderService;

    private final PaymentMethodService paymentMethodService;

    private final PaymentService paymentService;

    private final CustomerService customerService;

    private final ShopService shopService;

    @Bean
    RouterFunction<ServerResponse> orderPaymentThemeRouters() {
        // Tag shared by both routes in the generated OpenAPI description.
        final var tag = "ShopTemplate";
        // Springdoc's route builder lets each route carry an operation id, a tag and a
        // request-body schema for the API docs alongside the handler.
        return SpringdocRouteBuilder.route()
            .GET("/shop/order/{orderCode}/payments", serverRequest -> {
                final var orderCode = serverRequest.pathVariable("orderCode");
                // If currentUsername completes empty, no customer is resolved, nothing is
                // rendered, and the handler's Mono completes empty.
                return SecurityUtils.currentUsername()
                    .flatMap(customerService::ensureCustomerByUserId)
                    .map(Customer::getId)
                    .flatMap(customerId -> ServerResponse.ok().render("shop/order-payments",
                        Map.of("order", orderService.getOrderByCode(customerId, orderCode),
                            "paymentMethods", paymentMethodService.listAvailable(customerId,
                                orderCode, serverRequest.exchange()))));
            }, builder -> builder
                .operationId("RenderOrderPaymentsPage")
                .tag(tag))
            .POST("/shop/order/{orderCode}/payments", serverRequest -> {
                final var orderCode = serverRequest.pathVariable("orderCode");
                // The form is bound before the user is looked up. The page shows the
                // initiatePayment result under the key payment in place of paymentMethods, and it
                // receives the exchange for request-specific details.
                return serverRequest.bind(PaymentInitiateRequest.class)
                    .flatMap(form -> SecurityUtils.currentUsername()
                        .flatMap(customerService::ensureCustomerByUserId)
                        .map(Customer::getId)
                        .flatMap(customerId -> ServerResponse.ok().render("shop/order-payments",
                            Map.of("order", orderService.getOrderByCode(customerId, orderCode),
                                "payment", paymentService.initiatePayment(orderCode, customerId,
                                    form, serverRequest.exchange())))));
            }, builder -> builder
                .operationId("InitiateOrderPayment")
                .tag(tag)
                .requestBody(requestBodyBuilder()
                    .content(contentBuilder()
                        .mediaType(APPLICATION_FORM_URLENCODED_VALUE)
                        .schema(schemaBuilder()
                            .implementation(PaymentInitiateRequest.class)))))
            .filter(shopService.shopDisabledFilter())
            .build();
    }

}
