/*
 * Maps product_images: each row holds one image URL, tied to a product by productId, and sortOrder
 * gives its integer position among that product's images.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An image of a product.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_images")
public class ProductImage {
    @Id
    private Long id;

    private Long productId;

    private String imageUrl;

    private Integer sortOrder;
}
