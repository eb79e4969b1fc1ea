/*
 * Serves the console HTTP API for orders in the console.api.ecommerce.halo.run/v1alpha1 group. It
 * pages and reads orders, lists an order's fulfillments and payment sessions, marks an order as
 * paid, and requests a fulfillment. endpoint() pairs each path with a private handler and with
 * springdoc metadata for the API docs. Each handler reads the order ID from the path, passes it to
 * the admin order, fulfillment or payment session service, and wraps the reactive result in a
 * response. Only the fulfillment request body is checked here, through the injected Validator,
 * before it reaches a service.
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
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Router for order console.
 */
@Component
@RequiredArgsConstructor
class OrderConsoleRouter implements CustomEndpoint {
    private final AdminOrderService adminOrderService;

    private final FulfillmentService fulfillmentService;

    private final PaymentSessionService paymentSessionService;

    /**
     * Turns the path ID into a Long for the two list handlers; the other ID handlers call
     * Long.valueOf instead, which throws NumberFormatException for a non-numeric ID.
     */
    private final ConversionService conversionService;

    /**
     * Used only by requestFulfillOrder, to check the decoded FulfillmentRequest.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // The routes built in endpoint() belong to this group and version.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Java cannot write PageImpl<AdminOrderResponse>.class because generics are erased, so
        // this empty subclass gives springdoc a concrete class that keeps the element type for the
        // list response schema.
        class OrderPage extends PageImpl<AdminOrderResponse> {
            public OrderPage(List<AdminOrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        // A single tag groups all six operations together in the generated API docs.
        final var tag = "EcommerceOrderConsole";
        return SpringdocRouteBuilder.route()
                .GET("/orders", this::pageOrders, builder -> {
                    builder.operationId("listOrders")
                            .tag(tag)
                            .description("List all orders")
                            .response(responseBuilder()
                                    .implementation(OrderPage.class));
                    // Adds the paging parameters and then the order filter parameters, both of
                    // which pageOrders reads back from the query string.
                    PageableUtils.buildParameters(builder);
                    AdminOrderQuery.buildParameters(builder);
                })
                .GET("/orders/{id}", this::getOrderDetails, builder -> builder
                        .operationId("getOrderDetails")
                        .tag(tag)
                        .description("Get order details by ID")
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .description("Order ID")
                                .required(true)
                                .implementation(Long.class))
                        .response(responseBuilder()
                                .implementation(AdminOrderResponse.class)))
                .GET("/orders/{id}/fulfillments", this::listOrderFulfillments, builder -> builder
                        .operationId("listOrderFulfillments")
                        .tag(tag)
                        .description("List all fulfillments for an order")
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .description("Order ID")
                                .required(true)
                                .implementation(Long.class))
                        .response(responseBuilder().implementationArray(FulfillmentConsoleResponse.class)))
                .GET("/orders/{id}/payment-sessions", this::listOrderPaymentSessions, builder -> builder
                        .operationId("listOrderPaymentSessions")
                        .tag(tag)
                        .description("List all payment sessions for an order")
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .description("Order ID")
                                .required(true)
                                .implementation(Long.class))
                        .response(responseBuilder()
                                .implementationArray(PaymentSessionConsoleResponse.class)))
                .POST("/orders/{id}/mark-as-paid", this::markOrderAsPaid, builder -> builder
                        .operationId("markOrderAsPaid")
                        .tag(tag)
                        .description("Mark order as paid by ID")
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .description("Order ID")
                                .required(true)
                                .implementation(Long.class)))
                .POST("/orders/{id}/request-fulfillment", this::requestFulfillOrder, builder -> builder
                        .operationId("requestFulfillOrder")
                        .tag(tag)
                        .description("""
                                Request to fulfill order by ID. Operators need to select a fulfillment
                                method to fulfill the order.
                                """)
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .description("Order ID")
                                .required(true)
                                .implementation(Long.class))
                        .requestBody(requestBodyBuilder().implementation(FulfillmentRequest.class))
                        .response(responseBuilder()
                                .implementation(FulfillmentConsoleResponse.class)))
                .build();
    }

    /**
     * Streams every payment session of the order as a 200 response; an order with no sessions
     * yields an empty Flux and so an empty list body.
     */
    private Mono<ServerResponse> listOrderPaymentSessions(ServerRequest serverRequest) {
        // Get order ID from path variable
        Long orderId = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        // List payment sessions by order ID
        Flux<PaymentSessionConsoleResponse> paymentSessions =
            paymentSessionService.listByOrderId(orderId);
        // The element class is passed with the Flux so that the encoder knows the type of each
        // streamed item.
        return ServerResponse.ok().body(paymentSessions, PaymentSessionConsoleResponse.class);
    }

    /**
     * Follows the same pattern as listOrderPaymentSessions, using the fulfillment service and its
     * console response type.
     */
    private Mono<ServerResponse> listOrderFulfillments(ServerRequest serverRequest) {
        Long orderId = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        Flux<FulfillmentConsoleResponse> fulfillments = fulfillmentService.listByOrderId(orderId);
        return ServerResponse.ok().body(fulfillments, FulfillmentConsoleResponse.class);
    }

    /**
     * Parses the ID, decodes the JSON body, validates it, creates the fulfillment, and returns the
     * created fulfillment with 200. If the body is absent, bodyToMono stays empty, so no
     * fulfillment is created.
     */
    private Mono<ServerResponse> requestFulfillOrder(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return serverRequest.bodyToMono(FulfillmentRequest.class)
                .flatMap(fulfillmentRequest -> {
                    // a binding result, to name the rejected fields of the items too
                    var errors = new DirectFieldBindingResult(fulfillmentRequest, "request");
                    // Validation runs before createFulfillment, so a request with field errors
                    // never reaches the service.
                    validator.validate(fulfillmentRequest, errors);
                    if (errors.hasErrors()) {
                        // The exception carries the full binding result, so every rejected field
                        // is reported, not just the first one.
                        return Mono.error(new RequestBodyValidationException(errors));
                    }
                    return Mono.just(fulfillmentRequest);
                })
                .flatMap(fulfillmentRequest ->
                        fulfillmentService.createFulfillment(orderId, fulfillmentRequest)
                )
                .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    /**
     * Waits for the service to finish, then answers 202 Accepted with no body. A service error
     * skips the response and propagates as an error.
     */
    private Mono<ServerResponse> markOrderAsPaid(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return adminOrderService.markOrderAsPaid(orderId)
                .then(ServerResponse.accepted().build());
    }

    /**
     * Returns the order with 200 when the service emits one. If the service completes empty, no
     * response is built here.
     */
    private Mono<ServerResponse> getOrderDetails(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return adminOrderService.getOrderById(orderId)
                .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * Binds the query string into an AdminOrderQuery and resolves a page request from the same
     * exchange. It then returns the service's page with 200.
     */
    private Mono<ServerResponse> pageOrders(ServerRequest serverRequest) {
        return serverRequest.bind(AdminOrderQuery.class)
                .flatMap(query -> {
                    // Id descending is passed as the sort, so orders with IDs 5, 9 and 7 are
                    // listed as 9, 7, 5 under that sort.
                    var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                        Sort.by("id").descending());
                    return adminOrderService.pageOrders(query, pageable);
                })
                .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }
}
