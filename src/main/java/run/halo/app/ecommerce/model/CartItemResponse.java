/*
 * Turns a CartItem entity into an API response record by copying the entity's own fields and, in
 * one form, also nesting product and variant details built by their own response types.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

public record CartItemResponse(
    Long id,
    Long customerId,
    Long productVariantId,
    Integer quantity,
    Instant createdAt,
    ProductResponse product,
    ProductVariantResponse productVariant
) {
    /**
     * Short form: product and productVariant are left null, so the response carries only the cart
     * item's own fields.
     */
    public static CartItemResponse toResponse(CartItem entity) {
        return new CartItemResponse(
            entity.getId(),
            entity.getCustomerId(),
            entity.getProductVariantId(),
            entity.getQuantity(),
            entity.getCreatedAt(),
            null,
            null
        );
    }

    /**
     * Full form: the same entity fields as the short form, plus nested views converted from the
     * given product and variant.
     */
    public static CartItemResponse toResponse(CartItem entity, Product product,
        ProductVariant variant) {
        return new CartItemResponse(
            entity.getId(),
            entity.getCustomerId(),
            entity.getProductVariantId(),
            entity.getQuantity(),
            entity.getCreatedAt(),
            ProductResponse.mapProduct(product),
            ProductVariantResponse.toResponse(variant)
        );
    }
}
