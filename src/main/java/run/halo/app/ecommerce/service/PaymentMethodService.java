package run.halo.app.ecommerce.service;

import java.util.List;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;

/**
 * Service for managing payment methods and binding them to sales channels.
 */
public interface PaymentMethodService {

    /**
     * Create a new payment method.
     *
     * @param request payment method request (must not be null)
     * @return created payment method response
     */
    Mono<PaymentMethodResponse> create(PaymentMethodRequest request);

    /**
     * Update an existing payment method.
     *
     * @param methodId payment method ID (must not be null)
     * @param request update request (must not be null)
     * @return updated payment method response
     */
    Mono<PaymentMethodResponse> update(Long methodId, PaymentMethodRequest request);

    /**
     * Delete a payment method.
     *
     * @param methodId payment method ID (must not be null)
     * @return completion signal
     */
    Mono<Void> delete(Long methodId);

    /**
     * Get payment method by ID.
     *
     * @param methodId payment method ID (must not be null)
     * @return payment method response
     */
    Mono<PaymentMethodResponse> getById(Long methodId);

    /**
     * List all payment methods.
     *
     * @return flux of payment method responses
     */
    Flux<PaymentMethodResponse> listAll();

    /**
     * List available payment methods for an authenticated customer using a cart token.
     *
     * @param customerId customer ID (must not be null)
     * @param cartToken cart token (must not be blank)
     * @return flux of available payment methods for UC
     */
    Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String cartToken,
        ServerWebExchange exchange);

    /**
     * List payment methods available for a sales channel (console usage).
     *
     * @param salesChannelId sales channel ID (must not be null)
     * @return flux of payment method responses
     */
    Flux<PaymentMethodResponse> listBySalesChannel(Long salesChannelId);

    /**
     * List payment methods available for a sales channel (public usage).
     *
     * @param salesChannelId sales channel ID (must not be null)
     * @return flux of payment method public responses
     */
    Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange);

    /**
     * List supported payment providers.
     *
     * @return flux of supported payment providers
     */
    Flux<PaymentProviderResponse> listProviders();

    /**
     * Get information about a specific payment provider.
     *
     * @param provider provider enum value
     * @return payment provider response
     */
    Mono<PaymentProviderResponse> getProvider(PaymentProvider provider);

    /**
     * Bind payment methods to a sales channel.
     *
     * @param salesChannelId sales channel ID (must not be null)
     * @param paymentMethodIds payment method IDs (must not be null)
     * @return completion signal
     */
    Mono<Void> configureForSalesChannel(Long salesChannelId, List<Long> paymentMethodIds);
}
