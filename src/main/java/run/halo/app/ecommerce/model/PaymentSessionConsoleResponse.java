/*
 * Flattens a payment session and its payment method into one record for a console view. The single
 * factory copies every session field as it is, gateway payloads and timestamps included, and nests
 * the method through the stored-record-only mapping.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

@Builder
public record PaymentSessionConsoleResponse(
        Long id,
        String sessionCode,
        Long orderId,
        Long paymentMethodId,
        BigDecimal amount,
        PaymentSession.PaymentSessionStatus status,
        String gatewayPayload,
        String gatewayNotifyPayload,
        String gatewayTradeNo,
        Instant expireAt,
        Instant paidAt,
        Instant createdAt,
        Instant updatedAt,
        PaymentMethodPublicResponse paymentMethod
) {

    /**
     * Both arguments are dereferenced, so neither may be null; the session's paymentMethodId is
     * copied separately and is not checked against the given method's id.
     */
    public static PaymentSessionConsoleResponse from(PaymentSession session, PaymentMethod paymentMethod) {
        return PaymentSessionConsoleResponse.builder()
                .id(session.getId())
                .sessionCode(session.getSessionCode())
                .orderId(session.getOrderId())
                .paymentMethodId(session.getPaymentMethodId())
                .amount(session.getAmount())
                .status(session.getStatus())
                .gatewayPayload(session.getGatewayPayload())
                .gatewayNotifyPayload(session.getGatewayNotifyPayload())
                .gatewayTradeNo(session.getGatewayTradeNo())
                .expireAt(session.getExpireAt())
                .paidAt(session.getPaidAt())
                .createdAt(session.getCreatedAt())
                .updatedAt(session.getUpdatedAt())
                .paymentMethod(PaymentMethodPublicResponse.from(paymentMethod))
                .build();
    }
}
