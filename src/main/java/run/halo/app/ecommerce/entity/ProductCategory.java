/*
 * Maps a row of product_categories with name, slug, description and timestamps. parentId holds
 * another category's id, which ProductCategoryResponse turns into a nested children list.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A product category; categories form a tree through {@code parentId}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_categories")
public class ProductCategory {
    @Id
    private Long id;

    private String name;

    private String slug;

    private String description;

    private Long parentId;

    private Instant createdAt;

    private Instant updatedAt;
}
