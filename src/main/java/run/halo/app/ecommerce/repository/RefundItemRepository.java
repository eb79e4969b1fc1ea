/*
 * Reactive R2DBC repository for refund items, with only the inherited operations keyed by a Long
 * id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.RefundItem;

@Repository
public interface RefundItemRepository extends R2dbcRepository<RefundItem, Long> {
}
