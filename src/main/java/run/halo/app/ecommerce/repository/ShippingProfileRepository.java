/*
 * Reactive R2DBC access to shipping profiles, adding a lookup of one profile flagged as default;
 * if several are flagged, only the first row is returned.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ShippingProfile;

@Repository
public interface ShippingProfileRepository extends R2dbcRepository<ShippingProfile, Long> {

    Mono<ShippingProfile> findFirstByIsDefaultTrue();
}
