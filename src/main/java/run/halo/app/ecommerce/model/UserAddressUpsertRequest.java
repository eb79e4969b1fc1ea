/*
 * Validated input for creating or updating a customer address, which toEntity turns into a new
 * UserAddress.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import run.halo.app.ecommerce.entity.UserAddress;

/**
 * Only region codes are accepted, so toEntity leaves the province, city and district names unset.
 * The size and blank limits take effect only when the caller runs Bean Validation.
 */
public record UserAddressUpsertRequest(
    @Size(max = 50) @NotBlank String firstName,
    @Size(max = 50) @NotBlank String lastName,
    @NotBlank String contactPhone,
    @NotBlank @Size(max = 12) String provinceCode,
    @NotBlank @Size(max = 12) String cityCode,
    @NotBlank @Size(max = 12) String districtCode,
    @NotBlank @Size(max = 255) String streetAddress,
    @NotBlank @Size(max = 20) String postalCode,
    Boolean isDefault
) {

    /**
     * customerId comes from the argument, not the request. isDefault maps null or false to false,
     * so only an explicit true marks the address as default.
     */
    public static UserAddress toEntity(Long customerId, UserAddressUpsertRequest request) {
        return UserAddress.builder()
            .customerId(customerId)
            .firstName(request.firstName)
            .lastName(request.lastName)
            .contactPhone(request.contactPhone)
            .provinceCode(request.provinceCode)
            .cityCode(request.cityCode)
            .districtCode(request.districtCode)
            .streetAddress(request.streetAddress)
            .postalCode(request.postalCode)
            .isDefault(Boolean.TRUE.equals(request.isDefault))
            .build();
    }
}
