/*
 * Row of the products table with Lombok accessors, builder and constructors. Nested value classes
 * hold the spec definitions and the values each one allows. Paired min and max fields hold ranges
 * for both price and original price. Its sellable units are ProductVariant rows that point back to
 * it by productId.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A product; its purchasable units are {@link ProductVariant}s.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("products")
public class Product {
    @Id
    private Long id;

    private String handle;

    private String title;

    private String description;

    private String coverImageUrl;

    private ProductType productType;

    private List<SpecDefinition> specDefinition;

    private Long categoryId;

    private ProductStatus status;

    private String externalLinkUrl;

    /**
     * Lowest and highest price as exact BigDecimal amounts; the original-price pair below follows
     * the same shape.
     */
    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    private BigDecimal minOriginalPrice;

    private BigDecimal maxOriginalPrice;

    /**
     * Spring Data auditing fills createdAt on first save and updatedAt on every save when auditing
     * is enabled; otherwise they stay as set.
     */
    @CreatedDate
    private Instant createdAt;

    @LastModifiedDate
    private Instant updatedAt;

    public enum ProductType {
        PHYSICAL,
        EXTERNAL
    }

    public enum ProductStatus {
        DRAFT,
        PUBLISHED,
        ARCHIVED
    }

    /**
     * A specification of the product (stored as JSON).
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinition {
        private String id;

        private String name;

        /**
         * A primitive boolean, unlike the entity's wrapper fields, so it defaults to false when
         * unset and can never be null.
         */
        private boolean usedForSku;

        private List<SpecDefinitionValue> values;
    }

    /**
     * A value a specification can take (stored as JSON).
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinitionValue {
        private String id;

        private String value;
    }
}
