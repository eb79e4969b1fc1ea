package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;

/**
 * Service for managing product categories.
 *
 */
public interface ProductCategoryService {

    /**
     * Create a new product category.
     *
     * @param request category request (must not be null)
     * @return created category response
     */
    Mono<ProductCategoryResponse> create(ProductCategoryRequest request);

    /**
     * Update an existing product category.
     *
     * @param categoryId category ID (must not be null)
     * @param request update request (must not be null)
     * @return updated category response
     */
    Mono<ProductCategoryResponse> update(Long categoryId, ProductCategoryRequest request);

    /**
     * Delete a product category.
     *
     * @param categoryId category ID (must not be null)
     * @return completion signal
     */
    Mono<Void> delete(Long categoryId);

    /**
     * Get category by ID.
     *
     * @param categoryId category ID (must not be null)
     * @return category response
     */
    Mono<ProductCategoryResponse> getById(Long categoryId);

    /**
     * List all categories.
     *
     * @return flux of category responses
     */
    Flux<ProductCategoryResponse> listAll();

    /**
     * List categories as a tree.
     *
     * @return flux of category responses (tree structure)
     */
    Flux<ProductCategoryResponse> listTree();

    /**
     * Get descendant category IDs (including itself).
     *
     * @param categoryId category ID (must not be null)
     * @return flux of category IDs
     */
    Flux<Long> getDescendantCategoryIds(Long categoryId);
}
