/*
 * Request body for a category; no field carries validation, so any of them may be null.
 */
package run.halo.app.ecommerce.model;

import lombok.Data;

@Data
public class ProductCategoryRequest {

    private String name;

    private String slug;

    private String description;

    private Long parentId;
}
