package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.Order.OrderShippingAddress;
import run.halo.app.ecommerce.entity.Order.OrderStatus;
import run.halo.app.ecommerce.entity.Order.RefundStatus;

/**
 * 管理员订单详情响应。
 */
@Builder
@Schema(description = "管理员订单详情响应")
public record AdminOrderResponse(
    @Schema(description = "订单 ID")
    Long id,
    @Schema(description = "订单编号")
    String orderCode,
    @Schema(description = "买家 ID")
    Long customerId,
    @Schema(description = "订单总金额")
    BigDecimal totalAmount,
    OrderStatus status,
    @Schema(description = "支付状态")
    OrderPaymentStatus paymentStatus,
    @Schema(description = "履约状态")
    OrderFulfillmentStatus fulfillmentStatus,
    @Schema(description = "退款状态")
    RefundStatus refundStatus,
    @Schema(description = "买家备注")
    String customerNotes,
    @Schema(description = "收货地址")
    OrderShippingAddress shippingAddress,
    @Schema(description = "订单明细")
    List<AdminOrderItemResponse> items,
    @Schema(description = "买家信息")
    @Nullable
    CustomerResponse customer,
    @Schema(description = "支付时间")
    Instant paidAt,
    @Schema(description = "创建时间")
    Instant createdAt,
    @Schema(description = "更新时间")
    Instant updatedAt
) {
}
