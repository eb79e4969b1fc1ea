/*
 * Declares one reactive operation that asynchronously yields an order code string.
 */
package run.halo.app.ecommerce.service.impl;

import reactor.core.publisher.Mono;

public interface OrderCodeGenerator {
    Mono<String> generateCode();
}
