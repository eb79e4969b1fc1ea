/*
 * Static, non-instantiable helpers that turn a fulfillment entity plus its items and labels into
 * one of two response views. Both builders map items through toItemResponse and labels through
 * FulfillmentLabelResponse.from, and collect each into an unmodifiable list, so empty collections
 * yield empty lists.
 */
package run.halo.app.ecommerce.service.mapper;

import java.util.Collection;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentItemResponse;
import run.halo.app.ecommerce.model.FulfillmentLabelResponse;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;

public final class FulfillmentViewMapper {

    private FulfillmentViewMapper() {
    }

    /**
     * The console view keeps the identifying and audit fields (id, order id, and the processed,
     * completed and updated timestamps) alongside type and status.
     */
    public static FulfillmentConsoleResponse toConsoleResponse(Fulfillment fulfillment,
        Collection<FulfillmentItem> items, Collection<FulfillmentLabel> labels) {
        var itemResponses = items.stream()
            .map(FulfillmentViewMapper::toItemResponse)
            .toList();
        var labelResponses = labels.stream()
            .map(FulfillmentLabelResponse::from)
            .toList();
        return FulfillmentConsoleResponse.builder()
            .id(fulfillment.getId())
            .orderId(fulfillment.getOrderId())
            .type(fulfillment.getType())
            .status(fulfillment.getStatus())
            .items(itemResponses)
            .labels(labelResponses)
            .processedAt(fulfillment.getProcessedAt())
            .completedAt(fulfillment.getCompletedAt())
            .updatedAt(fulfillment.getUpdatedAt())
            .build();
    }

    /**
     * The Uc view is a reduced shape with no id, order id, processedAt or updatedAt, only type,
     * status, items, labels and completedAt.
     */
    public static FulfillmentUcResponse toUcResponse(Fulfillment fulfillment,
        Collection<FulfillmentItem> items, Collection<FulfillmentLabel> labels) {
        var itemResponses = items.stream()
            .map(FulfillmentViewMapper::toItemResponse)
            .toList();
        var labelResponses = labels.stream()
            .map(FulfillmentLabelResponse::from)
            .toList();
        return FulfillmentUcResponse.builder()
            .type(fulfillment.getType())
            .status(fulfillment.getStatus())
            .items(itemResponses)
            .labels(labelResponses)
            .completedAt(fulfillment.getCompletedAt())
            .build();
    }

    /**
     * Shared by both views so item output stays identical; it copies only quantity, delivery
     * payload and instructions, so no item identifier reaches either view.
     */
    private static FulfillmentItemResponse toItemResponse(FulfillmentItem item) {
        return FulfillmentItemResponse.builder()
            .quantity(item.getQuantity())
            .deliveryPayload(item.getDeliveryPayload())
            .instructions(item.getInstructions())
            .build();
    }
}
