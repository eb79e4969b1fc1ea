package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

/**
 * Inventory service for managing stock availability.
 *
 */
public interface InventoryService {

    /**
     * Get available stock for a product variant.
     *
     * @param productVariantId product variant id
     * @return available stock count
     */
    Mono<Integer> getAvailableStock(Long productVariantId);
}
