/*
 * Reactive R2DBC access to product variants: lookups by product with or without a status filter,
 * id-ordered batch reads, deletion per product, and an atomic stock deduction.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;

@Repository
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {

    Flux<ProductVariant> findByProductId(Long productId);

    Flux<ProductVariant> findAllByProductIdAndStatus(Long productId, ProductVariantStatus status);

    // in id order, as H2 and MariaDB give them: PostgreSQL returns updated rows last
    default Flux<ProductVariant> findByProductIdIn(Collection<Long> productIds) {
        return findByProductIdInOrderByIdAsc(productIds);
    }

    Flux<ProductVariant> findByProductIdInOrderByIdAsc(Collection<Long> productIds);

    Mono<Void> deleteByProductId(Long productId);

    /**
     * Subtracts in one statement only for variants that track inventory and have enough stock,
     * returning the rows changed; e.g. stock 3: quantity 2 leaves 1 and returns 1, quantity 4
     * returns 0 with stock unchanged, and an untracked variant also returns 0.
     */
    @Modifying
    @Query("""
        UPDATE product_variants
        SET stock = stock - :quantity
        WHERE id = :productVariantId
        AND track_inventory = TRUE
        AND stock >= :quantity
        """)
    Mono<Integer> deductStock(Long productVariantId, Integer quantity);
}
