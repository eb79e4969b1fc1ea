/*
 * Reactive R2DBC access to shipping zones, read for one shipping profile or for several profiles
 * in a single query.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ShippingZone;

@Repository
public interface ShippingZoneRepository extends R2dbcRepository<ShippingZone, Long> {

    Flux<ShippingZone> findAllByShippingProfileId(Long shippingProfileId);

    Flux<ShippingZone> findAllByShippingProfileIdIn(Collection<Long> shippingProfileIds);

}
