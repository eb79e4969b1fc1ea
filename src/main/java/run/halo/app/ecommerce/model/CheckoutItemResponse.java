/*
 * Mutable Lombok data holder for one checkout line, pairing a product and variant with quantity
 * and price.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * CheckoutItemResponse represents a single item in a checkout session.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckoutItemResponse {
    private ProductResponse product;

    private ProductVariantResponse productVariant;

    private Integer quantity;

    private BigDecimal price;

    /**
     * This is the only field marked nullable, so readers must handle a missing shipping rate id.
     */
    @Nullable
    private Long selectedShippingRateId;
}
