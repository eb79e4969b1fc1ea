/*
 * Reactive R2DBC access to sales channels identified by a SalesChannelCode value, with a lookup
 * and an existence test by that code.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.entity.SalesChannel.SalesChannelCode;

@Repository
public interface SalesChannelRepository extends R2dbcRepository<SalesChannel, Long> {

    Mono<SalesChannel> findByCode(SalesChannelCode code);

    Mono<Boolean> existsByCode(SalesChannelCode code);

}
