package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.FulfillmentMethodRequest;
import run.halo.app.ecommerce.model.FulfillmentMethodResponse;

/**
 * Service for managing fulfillment methods (shipping, pickup, etc.).
 */
public interface FulfillmentMethodService {

    /**
     * Create a new fulfillment method.
     *
     * @param request fulfillment method request (must not be null)
     * @return created fulfillment method response
     */
    Mono<FulfillmentMethodResponse> create(FulfillmentMethodRequest request);

    /**
     * Update an existing fulfillment method.
     *
     * @param methodId fulfillment method ID (must not be null)
     * @param request update request (must not be null)
     * @return updated fulfillment method response
     */
    Mono<FulfillmentMethodResponse> update(Long methodId, FulfillmentMethodRequest request);

    /**
     * Delete a fulfillment method.
     *
     * @param methodId fulfillment method ID (must not be null)
     * @return completion signal
     */
    Mono<Void> delete(Long methodId);

    /**
     * Get fulfillment method by ID.
     *
     * @param methodId fulfillment method ID (must not be null)
     * @return fulfillment method response
     */
    Mono<FulfillmentMethodResponse> getById(Long methodId);

    /**
     * List all fulfillment methods.
     *
     * @return flux of fulfillment method responses
     */
    Flux<FulfillmentMethodResponse> listAll();
}
