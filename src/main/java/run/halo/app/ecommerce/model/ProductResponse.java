/*
 * Turns a Product entity and its related rows into a flat, read-only response record for API
 * output. The short mapProduct overload passes no description and empty image and variant lists,
 * so it delegates to the full overload. The full overload reduces each image to its URL and each
 * variant to a ProductVariantResponse. It then copies the product's own columns, including its
 * stored price bounds, through the Lombok builder.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The builder is used by mapProduct; any field left unset on it is null in the record.
 */
@Builder
public record ProductResponse(Long id, String handle, String title, String description,
                              String coverImageUrl, Product.ProductType productType,
                              List<SpecDefinitionPayload> specDefinition, Long categoryId,
                              Product.ProductStatus status, String externalLinkUrl,
                              Instant createdAt, Instant updatedAt, String content,
                              List<String> images,
                              List<ProductVariantResponse> productVariants,
                              BigDecimal minPrice, BigDecimal maxPrice,
                              BigDecimal minOriginalPrice, BigDecimal maxOriginalPrice) {

    /**
     * Yields a response with null content and empty image and variant lists, so it fits listings
     * where only the product row is loaded.
     */
    public static ProductResponse mapProduct(Product product) {
        return mapProduct(product, null, List.of(), List.of());
    }

    /**
     * The images and variants lists must not be null, because both are streamed directly;
     * description may be null.
     */
    public static ProductResponse mapProduct(Product product,
                                             @Nullable ProductDescription description,
                                             List<ProductImage> images,
                                             List<ProductVariant> variants) {
        // A missing description row gives null content rather than an empty string.
        var resolvedContent = description == null ? null : description.getContent();
        // Image order in the response follows the order of the given list; only the URL of each
        // image is kept.
        var imagePayloads = images.stream()
            .map(ProductImage::getImageUrl)
            .toList();
        // Each variant goes through ProductVariantResponse.toResponse, so a variant with null spec
        // values shows up with an empty specValues list.
        var variantPayloads = variants.stream()
            .map(ProductVariantResponse::toResponse)
            .toList();

        // The min and max prices come from the stored product fields and are not recomputed from
        // the variants passed in.
        return ProductResponse.builder()
            .id(product.getId())
            .handle(product.getHandle())
            .title(product.getTitle())
            .description(product.getDescription())
            .coverImageUrl(product.getCoverImageUrl())
            .productType(product.getProductType())
            .specDefinition(SpecDefinitionPayload.from(product.getSpecDefinition()))
            .categoryId(product.getCategoryId())
            .status(product.getStatus())
            .externalLinkUrl(product.getExternalLinkUrl())
            .createdAt(product.getCreatedAt())
            .updatedAt(product.getUpdatedAt())
            .content(resolvedContent)
            .images(imagePayloads)
            .productVariants(variantPayloads)
            .minPrice(product.getMinPrice())
            .maxPrice(product.getMaxPrice())
            .minOriginalPrice(product.getMinOriginalPrice())
            .maxOriginalPrice(product.getMaxOriginalPrice())
            .build();
    }
}
