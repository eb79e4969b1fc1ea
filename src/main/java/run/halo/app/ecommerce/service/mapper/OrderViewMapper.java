/*
 * Converts Order and OrderItem entities into response objects through static builder calls, in a
 * customer-facing form and an admin form. The admin form adds the order id, the customer id, the
 * item ids and an optional customer record. Items keep the iteration order of the given
 * collection. No other state or call order is involved.
 */
package run.halo.app.ecommerce.service.mapper;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.AdminOrderItemResponse;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.OrderItemResponse;
import run.halo.app.ecommerce.model.OrderResponse;

public final class OrderViewMapper {

    /**
     * The private constructor prevents instantiation, because every member is static.
     */
    private OrderViewMapper() {
    }

    /**
     * This customer-facing view leaves out the order's database id and customer id, and maps items
     * without their ids.
     */
    public static OrderResponse toUserOrderResponse(Order order,
        Collection<OrderItem> orderItems) {
        // Stream.toList gives an unmodifiable list. An empty collection yields an empty items
        // list, and a null collection throws a NullPointerException.
        var itemResponses = orderItems.stream()
            .map(OrderViewMapper::toUserOrderItemResponse)
            .toList();
        return OrderResponse.builder()
            .orderCode(order.getOrderCode())
            .totalAmount(order.getTotalAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .shippingAddress(order.getShippingAddress())
            .items(itemResponses)
            .paidAt(order.getPaidAt())
            .createdAt(order.getCreatedAt())
            .updatedAt(order.getUpdatedAt())
            .build();
    }

    /**
     * The admin view carries the order id, the customer id and the item ids. customerResponse is
     * passed through unchanged, so a null value leaves the response without customer details.
     */
    public static AdminOrderResponse toAdminOrderResponse(Order order,
        Collection<OrderItem> orderItems, @Nullable CustomerResponse customerResponse) {
        var itemResponses = orderItems.stream()
            .map(OrderViewMapper::toAdminOrderItemResponse)
            .toList();
        return AdminOrderResponse.builder()
            .id(order.getId())
            .orderCode(order.getOrderCode())
            .customerId(order.getCustomerId())
            .totalAmount(order.getTotalAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .shippingAddress(order.getShippingAddress())
            .items(itemResponses)
            .customer(customerResponse)
            .paidAt(order.getPaidAt())
            .createdAt(order.getCreatedAt())
            .updatedAt(order.getUpdatedAt())
            .build();
    }

    /**
     * This is the same mapping as the admin item, except that the item id is not copied.
     */
    private static OrderItemResponse toUserOrderItemResponse(OrderItem item) {
        return OrderItemResponse.builder()
            .productVariantId(item.getProductVariantId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .refundedQuantity(item.getRefundedQuantity())
            .fulfilledQuantity(item.getFulfilledQuantity())
            .unitPrice(item.getUnitPrice())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }

    /**
     * The item id is included here so that admin responses identify each line item individually.
     */
    private static AdminOrderItemResponse toAdminOrderItemResponse(OrderItem item) {
        return AdminOrderItemResponse.builder()
            .id(item.getId())
            .productVariantId(item.getProductVariantId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .fulfilledQuantity(item.getFulfilledQuantity())
            .refundedQuantity(item.getRefundedQuantity())
            .unitPrice(item.getUnitPrice())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }
}
