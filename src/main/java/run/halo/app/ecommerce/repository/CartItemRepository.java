/*
 * Reactive R2DBC queries over a customer's cart rows: the cart in id order, one line per variant,
 * a chosen subset of lines, and deletion of the whole cart.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;

@Repository
public interface CartItemRepository extends R2dbcRepository<CartItem, Long> {
    // in id order, as H2 and MariaDB give them: PostgreSQL returns updated rows last
    default Flux<CartItem> findByCustomerId(Long customerId) {
        return findByCustomerIdOrderByIdAsc(customerId);
    }

    Flux<CartItem> findByCustomerIdOrderByIdAsc(Long customerId);

    /**
     * Completes empty when the customer has no cart line for that variant.
     */
    Mono<CartItem> findByCustomerIdAndProductVariantId(Long customerId, Long productVariantId);

    Mono<Void> deleteByCustomerId(Long customerId);

    /**
     * Both conditions must hold, so ids that belong to another customer's cart are left out.
     */
    Flux<CartItem> findAllByCustomerIdAndIdIn(Long customerId, Collection<Long> ids);
}
