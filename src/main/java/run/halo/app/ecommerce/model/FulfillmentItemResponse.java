package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;

import run.halo.app.ecommerce.entity.FulfillmentItem;

/**
 * Fulfillment item response schema.
 */
@Schema(description = "履约项响应")
@Builder
public record FulfillmentItemResponse(
    @Schema(description = "数量") Integer quantity,
    FulfillmentItem.DeliveryPayload deliveryPayload,
    String instructions
) {
}
