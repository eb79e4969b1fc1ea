/*
 * Carries the request body for recording a fulfillment: the order items being delivered with their
 * quantities and delivery payloads, plus optional shipping labels and provider. Bean Validation
 * requires at least one item and validates each item in turn.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;

/**
 * <p>Fulfillment request payload.</p>
 *
 */
public record FulfillmentRequest(
    @Nullable FulfillmentProvider provider,
    @Size(min = 1) List<@Valid FulfillmentItemRequest> items,
    @Nullable List<FulfillmentLabelRequest> labels
) {

    public record FulfillmentItemRequest(
        @NotNull @Positive Long orderItemId,
        @NotNull @Positive Integer quantity,
        FulfillmentItem.DeliveryPayload payload
    ) {
    }

    /**
     * None of these fields carry validation constraints, so any of them may arrive null or blank.
     */
    public record FulfillmentLabelRequest(
        String carrier,
        String trackingNumber,
        String trackingUrl,
        String labelUrl
    ) {
    }
}
