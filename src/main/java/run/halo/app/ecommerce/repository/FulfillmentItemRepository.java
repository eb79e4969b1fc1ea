/*
 * Reactive R2DBC access to fulfillment line rows, read either for one fulfillment or for a batch
 * of fulfillments in a single query.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.FulfillmentItem;

@Repository
public interface FulfillmentItemRepository extends R2dbcRepository<FulfillmentItem, Long> {

    Flux<FulfillmentItem> findAllByFulfillmentId(Long fulfillmentId);

    Flux<FulfillmentItem> findAllByFulfillmentIdIn(Collection<Long> fulfillmentIds);

}
