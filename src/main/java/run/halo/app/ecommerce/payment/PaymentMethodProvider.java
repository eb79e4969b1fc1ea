/*
 * Contract for a payment method: it describes itself, lists its supported scenes and config form,
 * validates its settings, and takes a payment through initiation, reconciliation, callback
 * handling and closing. The operations that talk to a payment return Reactor Mono values.
 */
package run.halo.app.ecommerce.payment;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Builder;

import org.springframework.validation.Errors;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

public interface PaymentMethodProvider {

    PaymentProvider getProvider();

    String getDisplayName();

    /**
     * The default returns an empty string rather than null, so implementations may skip overriding
     * it.
     */
    default String getDescription() {
        return "";
    }

    default String getIconUrl() {
        return "";
    }

    List<PaymentScene> getSupportedScenes();

    /**
     * Takes the request exchange, so the answer can depend on the incoming request.
     */
    boolean platformSupported(ServerWebExchange exchange);

    List<Map<String, Object>> getConfigFormSchema();

    /**
     * Reports problems through a Spring Errors object built from the given config.
     */
    Errors validateSettings(PaymentMethodConfig paymentMethodConfig);

    Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
                                                 ServerWebExchange exchange);

    Mono<Void> reconcilePayment(PaymentQueryContext context);

    Mono<ServerResponse> handleCallback(PaymentCallbackContext context, ServerWebExchange exchange);

    Mono<Void> closePayment(PaymentSession paymentSession, PaymentMethod paymentMethod);

    /**
     * Payment states, carried by PaymentQueryResult.
     */
    enum PaymentStatus {
        PENDING,
        SUCCESS,
        FAILED,
        CLOSED,
        REFUNDED
    }

    /**
     * paidAt is a boxed Long, so unlike a primitive it can hold null.
     */
    @Builder
    record PaymentQueryResult(PaymentStatus status, String gatewayTradeNo,
                              BigDecimal paidAmount, Long paidAt) {
    }
}
