/*
 * Supplies a code asynchronously as a Mono of String.
 */
package run.halo.app.ecommerce.service.impl;

import reactor.core.publisher.Mono;

public interface SessionCodeGenerator {
    Mono<String> generateCode();
}
