package run.halo.app.ecommerce.payment;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * 支付回调上下文。
 */
@Builder
public record PaymentCallbackContext(
    PaymentSession session,
    PaymentMethod method,
    Order order
) {
}
