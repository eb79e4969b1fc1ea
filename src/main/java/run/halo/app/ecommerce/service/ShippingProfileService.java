/*
 * Declares reactive operations for shipping profiles: create and the lookups return console
 * response models, and listBy streams profiles for a collection of ids.
 */
package run.halo.app.ecommerce.service;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingProfileConsoleResponse;

public interface ShippingProfileService {

    Mono<ShippingProfileConsoleResponse> create(ShippingProfileConsoleRequest request);

    Mono<ShippingProfileConsoleResponse> getById(Long id);

    /**
     * Takes no id, unlike getById.
     */
    Mono<ShippingProfileConsoleResponse> getDefaultProfile();

    /**
     * Completes without a value, unlike create, which emits the resulting profile.
     */
    Mono<Void> update(Long id, ShippingProfileConsoleRequest request);

    Flux<ShippingProfileConsoleResponse> listBy(Collection<Long> ids);

}
