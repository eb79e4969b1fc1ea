package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;

/**
 * Application service for Console order queries.
 */
public interface AdminOrderService {

    /**
     * Get order details by id.
     *
     * @param orderId order identifier (must not be null)
     * @return order response or empty Mono when not found
     */
    Mono<AdminOrderResponse> getOrderById(Long orderId);

    /**
     * Page orders by query and pageable.
     *
     * @param query filter query (must not be null)
     * @param pageable pagination information (must not be null)
     * @return page of order responses
     */
    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    /**
     * Mark order as paid.
     *
     * @param orderId order identifier (must not be null)
     * @return empty Mono on success
     */
    Mono<Void> markOrderAsPaid(Long orderId);
}
