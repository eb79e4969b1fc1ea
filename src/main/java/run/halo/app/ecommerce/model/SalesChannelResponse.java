/*
 * Immutable API view of a SalesChannel. Its from factory copies each field and renames isEnabled
 * to enabled.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.SalesChannel;

@Builder
public record SalesChannelResponse(Long id, SalesChannel.SalesChannelCode code, String name,
                                   String description, Boolean enabled, Instant createdAt,
                                   Instant updatedAt) {

    /**
     * SalesChannelServiceImpl passes every channel it returns through this factory; a null
     * isEnabled would pass through as null.
     */
    public static SalesChannelResponse from(SalesChannel channel) {
        return SalesChannelResponse.builder()
            .id(channel.getId())
            .code(channel.getCode())
            .name(channel.getName())
            .description(channel.getDescription())
            .enabled(channel.getIsEnabled())
            .createdAt(channel.getCreatedAt())
            .updatedAt(channel.getUpdatedAt())
            .build();
    }
}
