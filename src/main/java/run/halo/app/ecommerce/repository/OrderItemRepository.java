/*
 * Reactive R2DBC access to order lines by order, by several orders or by chosen ids, plus a
 * guarded counter for fulfilled quantity.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;

@Repository
public interface OrderItemRepository extends R2dbcRepository<OrderItem, Long> {
    Flux<OrderItem> findAllByOrderId(Long orderId);

    Flux<OrderItem> findAllByOrderIdIn(Collection<Long> orderIds);

    Flux<OrderItem> findAllByOrderIdAndIdIn(Long orderId, Collection<Long> ids);

    /**
     * Adds only while the sum stays within quantity, and returns 1 on success or 0 otherwise; e.g.
     * quantity 5, fulfilled 3: incrementBy 2 gives 1, incrementBy 3 gives 0.
     */
    @Modifying
    @Query("""
        UPDATE order_items
        SET fulfilled_quantity = fulfilled_quantity + :incrementBy
        WHERE id = :id
          AND (fulfilled_quantity + :incrementBy) <= quantity
        """)
    Mono<Integer> incrementFulfilledQuantity(Long id, Integer incrementBy);

}
