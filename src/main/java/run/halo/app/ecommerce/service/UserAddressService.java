/*
 * Declares reactive create and update operations for a customer's address from an upsert request,
 * plus a conversion of that request into a resolved UserAddress for the given customer.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;

public interface UserAddressService {

    Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId);

    Mono<UserAddress> update(Long addressId, UserAddressUpsertRequest request, Long customerId);

    Mono<UserAddress> convertAndResolve(UserAddressUpsertRequest request, Long customerId);

}
