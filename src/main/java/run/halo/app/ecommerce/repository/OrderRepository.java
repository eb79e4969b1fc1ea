/*
 * Reactive R2DBC access to orders, with customer-scoped lookups and status updates that act as
 * compare-and-set: each update names the state it expects, and a returned count of 0 means the
 * order was not in it.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;

@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {

    Mono<Order> findByIdAndCustomerId(Long id, Long customerId);

    Mono<Order> findByOrderCode(String orderCode);

    Mono<Order> findByOrderCodeAndCustomerId(String orderCode, Long customerId);

    Mono<Boolean> existsByOrderCodeAndCustomerId(String orderCode, Long customerId);

    /**
     * Updates only from previousStatus on an OPEN order, so of two concurrent callers expecting
     * the same previous status, only one changes the row.
     */
    @Modifying
    @Query("UPDATE orders SET payment_status = :status WHERE id = :orderId AND payment_status = :previousStatus AND status = 'OPEN'")
    Mono<Integer> updatePaymentStatus(Long orderId,
        Order.OrderPaymentStatus status, Order.OrderPaymentStatus previousStatus);

    /**
     * Sets PAID and paid_at in one statement, only from PENDING on an OPEN order, so a second call
     * updates 0 rows and keeps the first paid_at.
     */
    @Modifying
    @Query("""
        UPDATE orders
        SET payment_status = 'PAID', paid_at = :paidAt
        WHERE id = :orderId
        AND payment_status = 'PENDING'
        AND status = 'OPEN'
        """)
    Mono<Integer> tryToMarkOrderAsPaid(Long orderId, Instant paidAt);

    /**
     * Unlike the payment updates, this checks only the previous fulfillment status and not the
     * order status.
     */
    @Modifying
    @Query("UPDATE orders SET fulfillment_status = :status WHERE id = :orderId AND fulfillment_status = :previousStatus")
    Mono<Integer> updateFulfillmentStatus(Long orderId,
        Order.OrderFulfillmentStatus status,
        Order.OrderFulfillmentStatus previousStatus);
}
