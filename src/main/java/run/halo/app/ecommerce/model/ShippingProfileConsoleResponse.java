/*
 * Builds the console view of a ShippingProfile from the entity's scalar columns. Its variant ID
 * and zone lists are left for later filling through toBuilder.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ShippingProfile;

/**
 * toBuilder lets code copy an existing response and set productVariantIds and shippingZones
 * without rebuilding the other fields.
 */
@Builder(toBuilder = true)
public record ShippingProfileConsoleResponse(Long id, String name, String description,
                                             Boolean isDefault, Instant createdAt,
                                             Instant updatedAt, List<Long> productVariantIds,
                                             List<ShippingZonePayload> shippingZones) {

    /**
     * Sets only the profile's own columns, so productVariantIds and shippingZones are null in the
     * result, not empty lists.
     */
    public static ShippingProfileConsoleResponse from(ShippingProfile profile) {
        return ShippingProfileConsoleResponse.builder()
            .id(profile.getId())
            .name(profile.getName())
            .description(profile.getDescription())
            .isDefault(profile.getIsDefault())
            .createdAt(profile.getCreatedAt())
            .updatedAt(profile.getUpdatedAt())
            .build();
    }
}
