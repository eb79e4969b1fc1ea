/*
 * Reactive R2DBC access to products: paged listing, lookups by id or handle that also require a
 * given status, and a total count.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.Product.ProductStatus;

@Repository
public interface ProductRepository extends R2dbcRepository<Product, Long> {

    /**
     * The Pageable supplies zero-based page, size and sort; e.g. page 2 of size 20 skips 40 rows.
     */
    Flux<Product> findAllBy(Pageable pageable);

    Mono<Product> findOneByIdAndStatus(Long id, ProductStatus status);

    Mono<Product> findOneByHandleAndStatus(String handle, ProductStatus status);

    /**
     * Counts every row regardless of status, matching the unfiltered paged listing.
     */
    @Query("SELECT COUNT(*) FROM products")
    Mono<Long> countAll();

}
