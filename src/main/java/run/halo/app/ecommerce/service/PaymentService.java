package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;

/**
 * Payment Service for handling payment operations.
 *
 */
public interface PaymentService {

    /**
     * Create a payment session for an order using order code and customer id.
     *
     * @param orderCode order code (must not be blank)
     * @param customerId customer ID from authentication (must not be null)
     * @param request payment initiate request containing provider and callback URL (must not be null)
     * @return payment initiate response with redirect URL and payment code
     */
    Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange);

    /**
     * Create a payment session for an order.
     *
     * @param order order (must not be null)
     * @param request payment initiate request containing provider and callback URL (must not be null)
     * @return payment initiate response with redirect URL and payment code
     */
    Mono<PaymentInitiateResponse> initiatePayment(Order order, PaymentInitiateRequest request,
        ServerWebExchange exchange);

    /**
     * Create and bind a new payment session to an order.
     *
     * @param order order (must not be null)
     * @param request payment initiate request (must not be null)
     * @return payment initiate response with redirect URL and payment code
     */
    Mono<PaymentInitiateResponse> initiatePayment(Order order, PaymentSession preparedSession,
        PaymentInitiateRequest request,
        ServerWebExchange exchange);

    /**
     * Force reinitiate payment by marking previous sessions as FAILED and creating a new one.
     *
     * @param orderCode order code (must not be blank)
     * @param customerId customer ID from authentication (must not be null)
     * @param request payment initiate request (must not be null)
     * @return payment initiate response
     */
    Mono<PaymentInitiateResponse> reinitiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request,
        ServerWebExchange exchange);

    /**
     * Handle payment gateway callback.
     * Validates webhook signature, processes payment result, and returns response.
     *
     * @param paymentCode payment session code (must not be blank)
     * @param exchange server web exchange
     * @return server response (200 OK for successful webhook processing)
     */
    Mono<ServerResponse> handlePaymentCallback(String paymentCode, ServerWebExchange exchange);

    /**
     * Manually sync payment status from payment gateway.
     * Queries the payment provider to get the latest payment status and updates locally.
     * Only allows syncing FROZEN (paid but stock insufficient) and CONFIRMED (stock confirmed but payment failed) orders.
     *
     * @param orderCode order code (must not be blank)
     * @param customerId customer ID from authentication (must not be null)
     * @return Mono<Void> completion signal
     */
    Mono<Void> syncPaymentStatus(String orderCode, Long customerId);
}
