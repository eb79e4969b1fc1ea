/*
 * Reactive lookup of an activation by its product name.
 */
package run.halo.app.license;

import reactor.core.publisher.Mono;

public interface ActivationService {

    Mono<Activation> getByProductName(String productName);
}
