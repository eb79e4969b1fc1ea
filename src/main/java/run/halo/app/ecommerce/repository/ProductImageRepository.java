/*
 * Reactive R2DBC access to product images, read in ascending sort_order for one or many products
 * and deleted per product.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductImage;

@Repository
public interface ProductImageRepository extends R2dbcRepository<ProductImage, Long> {

    Flux<ProductImage> findByProductIdOrderBySortOrderAsc(Long productId);

    /**
     * Sorting is by sort_order alone across all products, so images of different products may
     * interleave in the result.
     */
    Flux<ProductImage> findByProductIdInOrderBySortOrderAsc(Collection<Long> productIds);

    Mono<Void> deleteByProductId(Long productId);

}
