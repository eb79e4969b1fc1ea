/*
 * Receives third-party payment callback notifications on one POST route keyed by a session code in
 * the path. The handler logs the code and passes it, together with the full exchange, to
 * PaymentService, whose Mono becomes the HTTP response. It is a CustomEndpoint in the same
 * api.ecommerce.halo.run/v1alpha1 group version as the address routes.
 */
package run.halo.app.ecommerce.router.shared;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.extension.GroupVersion;

@Slf4j
@Component
@RequiredArgsConstructor
class PaymentListenerRouter implements CustomEndpoint {

    /**
     * Groups the callback operation under one heading in the generated API docs.
     */
    private static final String TAG = "ShopPaymentCallback";

    private final PaymentService paymentService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Registers a single POST route; the body is documented as any media type with a string
        // schema because the route sets no content-type predicate and accepts whatever the caller
        // sends.
        return SpringdocRouteBuilder.route()
            .POST("/payment-sessions/{sessionCode}/callback", this::handlePaymentCallback,
                builder -> builder.operationId("handlePaymentCallback")
                    .tag(TAG)
                    .description("处理第三方支付回调通知（POST 方式）")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("sessionCode")
                        .description("支付会话码")
                        .required(true)
                        .implementation(String.class))
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType(MediaType.ALL_VALUE)
                            .schema(schemaBuilder()
                                .implementation(String.class)))
                    )
                    .response(responseBuilder()
                        .responseCode("200")
                        .description("回调处理结果")
                    )
            )
            .build();
    }

    /**
     * Only the session code is read here, and it is logged before delegating; the body is left
     * unread and the whole exchange goes to the payment service, so reading the body, checking it
     * and building the response all happen there, and the returned Mono is that service's own
     * result.
     */
    private Mono<ServerResponse> handlePaymentCallback(ServerRequest request) {
        final var sessionCode = request.pathVariable("sessionCode");
        log.info("Received payment callback for sessionCode: {}", sessionCode);

        return paymentService.handlePaymentCallback(sessionCode, request.exchange());
    }

}
