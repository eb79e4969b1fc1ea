/*
 * Category shape returned to clients: the entity's fields plus children, a list of the same type,
 * so a whole category tree nests recursively.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
public class ProductCategoryResponse {

    private Long id;

    private String name;

    private String slug;

    private String description;

    private Long parentId;

    private Instant createdAt;

    private Instant updatedAt;

    private List<ProductCategoryResponse> children;
}
