package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;

/**
 * Payment session service for managing payment sessions.
 *
 */
public interface PaymentSessionService {

    /**
     * Get payment session by payment code for a customer.
     *
     * @param paymentCode payment code
     * @param customerId customer ID
     * @return payment session response
     */
    Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String paymentCode, Long customerId);

    /**
     * List payment sessions for a given order id.
     *
     * @param orderId order id
     * @return payment session responses
     */
    Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId);

    /**
     * List payment sessions for a given order code and customer.
     *
     * @param orderCode order code
     * @param customerId customer id
     * @return payment session responses
     */
    Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId);

    /**
     * Cancel a payment session by payment code.
     *
     * @param paymentCode payment code
     * @return cancelled session
     */
    Mono<PaymentSession> cancelPaymentSession(String paymentCode);

    /**
     * Update session status and propagate side effects (order status, payment method status, inventory).
     *
     * @param paymentCode payment code
     * @param newStatus target status
     * @return updated session
     */
    Mono<PaymentSession> updateSessionStatus(String paymentCode,
        PaymentSession.PaymentSessionStatus newStatus);

    /**
     * Handle payment success by updating session to SUCCEEDED and applying side effects.
     *
     * @param sessionCode payment session code
     * @return updated session
     */
    Mono<PaymentSession> handlePaymentSuccess(String sessionCode);

    /**
     * Clean up expired payment sessions.
     *
     * @return number of cleaned up sessions
     */
    Mono<Long> cleanExpiredSessions();
}
