/*
 * Product payload with its variants nested as payloads. Only the handle is checked by Bean
 * Validation: at most 100 characters, matching the pattern below. The REQUIRED marks on title,
 * productType and status only document the API schema and are not enforced here.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The pattern needs the first and last characters to be Unicode letters or digits, and inner
 * characters may also be underscores or hyphens. So "summer-tee_2" and the single character "a"
 * pass, while "-tee" and "tee_" fail. A null handle passes both constraints.
 */
public record ProductRequest(@Pattern(regexp = "^[\\p{L}\\p{N}](?:[\\p{L}\\p{N}_\\-]*[\\p{L}\\p{N}])?$",
    message = "Handle can only contain letters, Unicode characters, "
        + "numbers, underscores, and hyphens, and start and end with letters or numbers.")
@Size(max = 100) String handle,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String title,
                             String description,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Product.ProductType productType,
                             List<SpecDefinitionPayload> specDefinition,
                             Long categoryId,
                             @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Product.ProductStatus status,
                             String externalLinkUrl,
                             String content,
                             List<String> images,
                             List<ProductVariantPayload> productVariants) {
    /**
     * price is the only variant field marked required, and like the product-level marks this is
     * schema documentation only, not validation.
     */
    @Schema(name = "ProductRequestProductVariant")
    public record ProductVariantPayload(
        Long id,
        List<SpecValuePayload> specValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal price,
        BigDecimal originalPrice,
        Boolean trackInventory,
        Integer stock,
        String skuCode,
        String barcode,
        Long shippingProfileId,
        Boolean shippingRequired,
        Integer weightG,
        Integer lengthMm,
        Integer widthMm,
        Integer heightMm,
        String imageUrl,
        ProductVariant.ProductVariantStatus status) {
    }
}
