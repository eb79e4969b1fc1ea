/*
 * Response shape for one payment session. Its static factory builds it through the Lombok builder,
 * merging the session's own fields with the order's code and the payment method's display name.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Data;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

@Data
@Builder
@Schema(description = "支付会话响应")
public class PaymentSessionUcResponse {

    @Schema(description = "支付会话唯一标识")
    private String sessionCode;

    @Schema(description = "订单编码")
    private String orderCode;

    @Schema(description = "支付方式 ID")
    private Long paymentMethodId;

    @Schema(description = "支付方式名称")
    private String paymentMethodName;

    @Schema(description = "支付金额")
    private BigDecimal amount;

    @Schema(description = "支付会话状态")
    private PaymentSession.PaymentSessionStatus status;

    @Schema(description = "支付超时时间")
    private Instant expireAt;

    @Schema(description = "实际支付时间")
    private Instant paidAt;

    @Schema(description = "创建时间")
    private Instant createdAt;

    /**
     * Unlike its neighbours it has no schema description, but the factory still copies it from the
     * session.
     */
    private Instant updatedAt;

    /**
     * All three arguments are dereferenced, so none may be null. The method id is read from the
     * session, not from paymentMethod, so callers must pass the method that matches the session or
     * the id and name will disagree.
     */
    public static PaymentSessionUcResponse from(Order order, PaymentSession session,
                                                  PaymentMethod paymentMethod) {
        return PaymentSessionUcResponse.builder()
            .sessionCode(session.getSessionCode())
            .orderCode(order.getOrderCode())
            .paymentMethodId(session.getPaymentMethodId())
            .paymentMethodName(paymentMethod.getName())
            .amount(session.getAmount())
            .status(session.getStatus())
            .expireAt(session.getExpireAt())
            .paidAt(session.getPaidAt())
            .createdAt(session.getCreatedAt())
            .updatedAt(session.getUpdatedAt())
            .build();
    }
}
