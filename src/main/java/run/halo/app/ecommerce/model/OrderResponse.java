/*
 * Immutable read model for a single order as returned by the API. It carries the order code, a
 * BigDecimal total, four separate status enums from Order (overall, payment, fulfillment and
 * refund), the shipping address, line items and Instant timestamps. Schema annotations feed the
 * OpenAPI description, and Lombok's builder assembles instances.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;

@Schema(description = "订单详情响应")
@Builder
public record OrderResponse(
    @Schema(description = "订单编号") String orderCode,
    @Schema(description = "订单总金额") BigDecimal totalAmount,
    Order.OrderStatus status,
    @Schema(description = "支付状态") Order.OrderPaymentStatus paymentStatus,
    @Schema(description = "履约状态") Order.OrderFulfillmentStatus fulfillmentStatus,
    @Schema(description = "退款状态") Order.RefundStatus refundStatus,
    @Schema(description = "买家备注") String customerNotes,
    @Schema(description = "收货地址") Order.OrderShippingAddress shippingAddress,
    @Schema(description = "订单明细") List<OrderItemResponse> items,
    @Schema(description = "支付时间") Instant paidAt,
    @Schema(description = "创建时间") Instant createdAt,
    @Schema(description = "更新时间") Instant updatedAt,
    @Nullable CustomerResponse customer) {
}
