/*
 * Reactive R2DBC lookups of customers by linked user id, by a batch of ids, and by email.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

@Repository
public interface CustomerRepository extends R2dbcRepository<Customer, Long> {
    Mono<Customer> findByUserId(String userId);

    Flux<Customer> findAllByIdIn(Collection<Long> ids);

    /**
     * Letter case is ignored, so two emails that differ only in case count as the same address.
     */
    Mono<Boolean> existsByEmailIgnoreCase(String email);

    Mono<Customer> findByEmailIgnoreCase(String email);
}
