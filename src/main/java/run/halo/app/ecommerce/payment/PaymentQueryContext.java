/*
 * Immutable bundle of the payment session, payment method and order, assembled through the
 * Lombok-generated builder.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

@Builder
public record PaymentQueryContext(
    PaymentSession session,
    PaymentMethod method,
    Order order
) {
}
