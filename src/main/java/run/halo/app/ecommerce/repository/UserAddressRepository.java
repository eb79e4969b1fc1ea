/*
 * Reactive R2DBC access to a customer's addresses: listed with the most recently updated first,
 * fetched only if owned by the customer, and cleared of the default flag.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;

@Repository
public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {

    Flux<UserAddress> findAllByCustomerIdOrderByUpdatedAtDesc(Long customerId);

    Mono<UserAddress> findByIdAndCustomerId(Long addressId, Long customerId);

    /**
     * Clears every default flag the customer has and returns the number of rows changed, which is
     * 0 when none was set.
     */
    @Modifying
    @Query("UPDATE user_addresses SET is_default = FALSE WHERE customer_id = :customerId AND is_default = TRUE")
    Mono<Integer> resetDefault(Long customerId);
}
