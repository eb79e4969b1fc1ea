/*
 * Reactive R2DBC access to product descriptions, looked up per product or in a batch, and removed
 * by product id.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductDescription;

@Repository
public interface ProductDescriptionRepository extends R2dbcRepository<ProductDescription, Long> {

    Mono<ProductDescription> findByProductId(Long productId);

    Flux<ProductDescription> findByProductIdIn(Collection<Long> productIds);

    /**
     * Returns Mono<Void>, so the caller does not learn how many rows were removed.
     */
    Mono<Void> deleteByProductId(Long productId);
}
