/*
 * Builds the outbound view of a stored customer address, copying every entity field unchanged,
 * including the province, city and district names alongside their codes and the creation and
 * update timestamps.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.UserAddress;

@Builder
public record UserAddressResponse(
        Long id,
        Long customerId,
        String firstName,
        String lastName,
        String contactPhone,
        String province,
        String provinceCode,
        String city,
        String cityCode,
        String district,
        String districtCode,
        String streetAddress,
        String postalCode,
        Boolean isDefault,
        Instant createdAt,
        Instant updatedAt
) {

    /**
     * The result reflects the entity at call time. isDefault is copied as a Boolean, so a null on
     * the entity stays null in the response. A null entity throws NullPointerException on the
     * first getter.
     */
    public static UserAddressResponse toResponse(UserAddress entity) {
        return UserAddressResponse.builder()
                .id(entity.getId())
                .customerId(entity.getCustomerId())
                .firstName(entity.getFirstName())
                .lastName(entity.getLastName())
                .contactPhone(entity.getContactPhone())
                .province(entity.getProvince())
                .provinceCode(entity.getProvinceCode())
                .city(entity.getCity())
                .cityCode(entity.getCityCode())
                .district(entity.getDistrict())
                .districtCode(entity.getDistrictCode())
                .streetAddress(entity.getStreetAddress())
                .postalCode(entity.getPostalCode())
                .isDefault(entity.getIsDefault())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }
}
