/*
 * Reactive R2DBC repository for refunds with only the inherited operations keyed by Long id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.Refund;

@Repository
public interface RefundRepository extends R2dbcRepository<Refund, Long> {
}
