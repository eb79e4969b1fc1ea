/*
 * Maps a ProductVariant entity to an immutable response record, copying each field one-for-one
 * through the Lombok builder. Spec values are the one field that is converted rather than copied,
 * through SpecValuePayload.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * ProductResponse.mapProduct builds one of these per variant through toResponse.
 */
@Builder
public record ProductVariantResponse(Long id,
                                     Long productId,
                                     List<SpecValuePayload> specValues,
                                     BigDecimal price,
                                     BigDecimal originalPrice,
                                     Boolean trackInventory,
                                     Integer stock,
                                     String skuCode,
                                     String barcode,
                                     Boolean shippingRequired,
                                     Integer weightG,
                                     Integer lengthMm,
                                     Integer widthMm,
                                     Integer heightMm,
                                     String imageUrl,
                                     ProductVariant.ProductVariantStatus status,
                                     Instant createdAt,
                                     Instant updatedAt) {

    /**
     * Reads every getter once and does no validation, so null entity fields stay null in the
     * response, except for spec values.
     */
    public static ProductVariantResponse toResponse(ProductVariant variant) {
        // A null spec value collection becomes an immutable empty list, so clients get [] instead
        // of null and SpecValuePayload.from is never called with null.
        var specValues = variant.getSpecValues() == null
            ? List.<SpecValuePayload>of()
            : SpecValuePayload.from(variant.getSpecValues());

        // The entity's getIsShippingRequired value is exposed under the record component
        // shippingRequired.
        return ProductVariantResponse.builder()
            .id(variant.getId())
            .productId(variant.getProductId())
            .specValues(specValues)
            .price(variant.getPrice())
            .originalPrice(variant.getOriginalPrice())
            .trackInventory(variant.getTrackInventory())
            .stock(variant.getStock())
            .skuCode(variant.getSkuCode())
            .barcode(variant.getBarcode())
            .shippingRequired(variant.getIsShippingRequired())
            .weightG(variant.getWeightG())
            .lengthMm(variant.getLengthMm())
            .widthMm(variant.getWidthMm())
            .heightMm(variant.getHeightMm())
            .imageUrl(variant.getImageUrl())
            .status(variant.getStatus())
            .createdAt(variant.getCreatedAt())
            .updatedAt(variant.getUpdatedAt())
            .build();
    }
}
