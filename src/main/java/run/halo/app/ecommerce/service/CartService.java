package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.model.CartItemUpdateRequest;

/**
 * Service for managing customer cart operations.
 */
public interface CartService {

    /**
     * List all cart items for a customer.
     *
     * @param customerId customer ID (must not be null)
     * @return flux of cart item responses ordered by created time desc
     */
    Flux<CartItemResponse> listCartItems(Long customerId);

    /**
     * Add or increase a cart item quantity.
     *
     * @param customerId customer ID (must not be null)
     * @param request create request (must not be null)
     * @return cart item response
     */
    Mono<CartItemResponse> createCartItem(Long customerId, CartItemCreateRequest request);

    /**
     * Update cart item quantity.
     *
     * @param itemId cart item ID (must not be null)
     * @param customerId customer ID (must not be null)
     * @param request update request (must not be null)
     * @return cart item response
     */
    Mono<CartItemResponse> updateCartItem(long itemId, Long customerId, CartItemUpdateRequest request);

    /**
     * Delete a cart item.
     *
     * @param itemId cart item ID (must not be null)
     * @param customerId customer ID (must not be null)
     * @return completion signal
     */
    Mono<Void> deleteCartItem(long itemId, Long customerId);

    /**
     * Clear all cart items for a customer.
     *
     * @param customerId customer ID (must not be null)
     * @return completion signal
     */
    Mono<Void> clearCartItems(Long customerId);
}
