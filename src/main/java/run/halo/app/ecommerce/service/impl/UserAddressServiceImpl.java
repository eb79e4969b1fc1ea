/*
 * Creates and updates a customer's saved addresses, resolving each one through AddressService
 * before it is stored. When the saved address is marked default, the repository's resetDefault for
 * that customer runs first to clear the flag on the other addresses. create goes from
 * convertAndResolve to resetDefault to save. update loads the address by id and customer,
 * overwrites its fields from the request, and then saves it.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.AddressService;
import run.halo.app.ecommerce.service.UserAddressService;

@Service
@AllArgsConstructor
class UserAddressServiceImpl implements UserAddressService {

    private final UserAddressRepository addressRepository;

    private final AddressService addressService;

    @Override
    @Transactional
    public Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId) {
        // The reset runs before save, so it cannot clear the default flag of the address being
        // inserted.
        return convertAndResolve(request, customerId)
            .flatMap(address -> resetDefault(address, customerId)
                .then(addressRepository.save(address))
            );
    }

    @Override
    @Transactional
    public Mono<UserAddress> update(Long id, UserAddressUpsertRequest request, Long customerId) {
        // The lookup is scoped to the customer, so an unknown id or another customer's address
        // gives an empty Mono rather than an error.
        return addressRepository.findByIdAndCustomerId(id, customerId)
            .flatMap(address -> {
                address.setFirstName(request.firstName());
                address.setLastName(request.lastName());
                address.setContactPhone(request.contactPhone());

                address.setProvinceCode(request.provinceCode());
                address.setCityCode(request.cityCode());
                address.setDistrictCode(request.districtCode());

                address.setStreetAddress(request.streetAddress());
                address.setPostalCode(request.postalCode());

                var oldDefaultFlag = address.getIsDefault();
                // A null isDefault in the request is stored as false.
                address.setIsDefault(Boolean.TRUE.equals(request.isDefault()));
                var newDefaultFlag = address.getIsDefault();

                var operations = new ArrayList<Mono<Void>>();
                operations.add(addressService.resolveUserAddress(address));
                // The reset is added only when the flag changes. For example, false to true clears
                // the other defaults. True to false calls resetDefault, which returns empty
                // because the flag is now false. An unchanged true skips the reset.
                if (!Objects.equals(oldDefaultFlag, newDefaultFlag)) {
                    operations.add(resetDefault(address, customerId));
                }

                // Save is subscribed only after the resolve step and any reset have both
                // completed.
                return Mono.when(operations)
                    .then(addressRepository.save(address));
            });
    }

    @Override
    public Mono<UserAddress> convertAndResolve(UserAddressUpsertRequest addressRequest,
        Long customerId) {
        // The entity is built from the request first, and the same instance is emitted once
        // resolveUserAddress completes.
        var address = UserAddressUpsertRequest.toEntity(customerId, addressRequest);
        return addressService.resolveUserAddress(address)
            .thenReturn(address);
    }

    /**
     * This is a no-op for non-default addresses, so callers can invoke it unconditionally.
     */
    private Mono<Void> resetDefault(UserAddress address, Long customerId) {
        if (!Boolean.TRUE.equals(address.getIsDefault())) {
            return Mono.empty();
        }

        // make sure other addresses are not default.
        return addressRepository.resetDefault(customerId)
            .then();
    }
}
