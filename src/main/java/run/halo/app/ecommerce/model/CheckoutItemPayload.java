package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * CheckoutItemPayload represents a single item in a checkout session.
 *
 * @param cartItemId            CartItem ID when checkout comes from cart
 * @param productVariantId      Checkout item product variant ID
 * @param quantity              Checkout item quantity
 * @param selectedShippingRateId Selected shipping rate ID for this item
 */
@Builder
public record CheckoutItemPayload(
        @Positive Long cartItemId,
        @Positive Long productVariantId,
        @NotNull Integer quantity,
        @Nullable Long selectedShippingRateId) {
}
