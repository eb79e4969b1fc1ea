/*
 * Reactive R2DBC access to link rows pairing sales channels with payment methods: listing from
 * either side, testing and removing one pair, and removing every link of a channel or a method.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;

@Repository
public interface SalesChannelPaymentMethodRepository extends R2dbcRepository<SalesChannelPaymentMethod, Long> {

    Flux<SalesChannelPaymentMethod> findAllBySalesChannelId(Long salesChannelId);

    Flux<SalesChannelPaymentMethod> findAllByPaymentMethodId(Long paymentMethodId);

    /**
     * True when at least one link row joins the two ids.
     */
    Mono<Boolean> existsBySalesChannelIdAndPaymentMethodId(Long salesChannelId, Long paymentMethodId);

    Mono<Void> deleteBySalesChannelIdAndPaymentMethodId(Long salesChannelId, Long paymentMethodId);

    Mono<Void> deleteAllBySalesChannelId(Long salesChannelId);

    Mono<Void> deleteAllByPaymentMethodId(Long paymentMethodId);

}
