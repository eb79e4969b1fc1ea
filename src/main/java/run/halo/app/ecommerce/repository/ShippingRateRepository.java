/*
 * Reactive R2DBC access to shipping rates, read for one shipping zone or for a batch of zones in a
 * single query.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ShippingRate;

@Repository
public interface ShippingRateRepository extends R2dbcRepository<ShippingRate, Long> {

    Flux<ShippingRate> findAllByShippingZoneIdIn(Collection<Long> shippingZoneIds);


    Flux<ShippingRate> findAllByShippingZoneId(Long shippingZoneId);
}
