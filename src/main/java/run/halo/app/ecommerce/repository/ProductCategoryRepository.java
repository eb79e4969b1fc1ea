/*
 * Reactive R2DBC access to product categories: a check for whether any row names a category as its
 * parent, and a lookup by slug.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;

@Repository
public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {

    Mono<Boolean> existsByParentId(Long parentId);

    Mono<ProductCategory> findBySlug(String slug);

}
