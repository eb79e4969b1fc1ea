package run.halo.app.ecommerce.service;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;

/**
 * Service for managing order fulfillments.
 *
 */
public interface FulfillmentService {

    /**
     * Create a fulfillment for an order.
     *
     * @param orderId order ID (must not be null)
     * @param request fulfillment request (must not be null)
     * @return created fulfillment response
     */
    Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId,
        FulfillmentRequest request);

    /**
     * List fulfillments for a specific order using order ID.
     *
     * @param orderId order ID (must not be null)
     * @return flux of fulfillment responses
     */
    Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId);

    /**
     * List fulfillments for a specific order using order code and customer ID.
     *
     * @param orderCode order code (must not be blank)
     * @param customerId customer ID (must not be null)
     * @return flux of fulfillment responses
     */
    Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId);

    /**
     * List fulfillment items for a specific fulfillment.
     *
     * @param fulfillmentId fulfillment ID (must not be null)
     * @return flux of fulfillment items
     */
    Flux<FulfillmentItem> listItems(Long fulfillmentId);

    /**
     * List fulfillment items for given fulfillment IDs.
     *
     * @param fulfillmentIds fulfillment IDs (must not be null)
     * @return flux of fulfillment items
     */
    Flux<FulfillmentItem> listItems(Collection<Long> fulfillmentIds);
}
