/*
 * Reactive R2DBC repository for seller profiles, offering only inherited operations keyed by Long
 * id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.SellerProfile;

@Repository
public interface SellerProfileRepository extends R2dbcRepository<SellerProfile, Long> {
}
