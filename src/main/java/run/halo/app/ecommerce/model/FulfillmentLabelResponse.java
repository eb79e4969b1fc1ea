/*
 * Builds the API view of a FulfillmentLabel entity. The static from method copies the carrier, the
 * tracking and label links, the status, and the shipped, delivered and canceled times through the
 * Lombok builder, one getter per component.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.FulfillmentLabel;

/**
 * <p>Response for fulfillment labels.</p>
 */
@Builder
public record FulfillmentLabelResponse(
    String carrier,
    String trackingNumber,
    String trackingUrl,
    String labelUrl,
    FulfillmentLabel.@Nullable FulfillmentLabelStatus status,
    @Nullable Instant shippedAt,
    @Nullable Instant deliveredAt,
    @Nullable Instant canceledAt
) {

    /**
     * Status and the three timestamps are marked nullable and are passed through as they are. The
     * entity's getCancelledAt feeds the canceledAt component.
     */
    public static FulfillmentLabelResponse from(FulfillmentLabel label) {
        return FulfillmentLabelResponse.builder()
            .carrier(label.getCarrier())
            .trackingNumber(label.getTrackingNumber())
            .trackingUrl(label.getTrackingUrl())
            .labelUrl(label.getLabelUrl())
            .status(label.getStatus())
            .shippedAt(label.getShippedAt())
            .deliveredAt(label.getDeliveredAt())
            .canceledAt(label.getCancelledAt())
            .build();
    }
}
