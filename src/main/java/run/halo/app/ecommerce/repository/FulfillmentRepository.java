/*
 * Reactive R2DBC access to fulfillment records, adding a lookup of every fulfillment attached to
 * one order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Fulfillment;

@Repository
public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {

    Flux<Fulfillment> findAllByOrderId(Long orderId);

}
