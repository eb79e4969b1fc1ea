/*
 * Row of product_variants: one sellable unit of a product. It has its own price pair, optional
 * stock tracking, SKU and barcode, shipping flag and dimensions. It links by id to both its
 * product and a shipping profile.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A purchasable variant (SKU) of a product.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_variants")
public class ProductVariant {
    @Id
    private Long id;

    private Long productId;

    /**
     * ShippingProfileServiceImpl sets and clears this in bulk when profiles are created or
     * updated; null means no profile is linked.
     */
    private Long shippingProfileId;

    /**
     * Each entry carries the spec id, its name and the chosen value together, so the variant holds
     * its own labels.
     */
    private List<SpecValue> specValues;

    private BigDecimal price;

    private BigDecimal originalPrice;

    /**
     * Wrapper types: a null trackInventory or stock means unset, which is not the same as false or
     * zero.
     */
    private Boolean trackInventory;

    private Integer stock;

    private String skuCode;

    private String barcode;

    private Boolean isShippingRequired;

    private Integer weightG;

    private Integer lengthMm;

    private Integer widthMm;

    private Integer heightMm;

    private String imageUrl;

    private ProductVariantStatus status;

    private Instant createdAt;

    private Instant updatedAt;

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED,
        ARCHIVED
    }

    /**
     * The value the variant takes for one specification of the product (stored as JSON).
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecValue {
        private String specId;

        private String name;

        private String value;
    }
}
