/*
 * Reactive R2DBC access to payment methods, including a batch lookup that keeps only the enabled
 * methods among the given ids.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentMethod;

@Repository
public interface PaymentMethodRepository extends R2dbcRepository<PaymentMethod, Long> {

    Flux<PaymentMethod> findAllByIdInAndIsEnabledTrue(Collection<Long> ids);
}
