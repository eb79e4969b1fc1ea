/*
 * Bundles what starting a payment needs: the order and its items, session, method, amount,
 * description, return and notify URLs, and the preferred response type.
 */
package run.halo.app.ecommerce.payment;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * Lombok's builder leaves any component that is not set as null, and only returnUrl is marked as
 * allowed to be null.
 */
@Builder
public record PaymentInitiateContext(Order order,
                                     List<OrderItem> orderItems,
                                     PaymentSession session,
                                     PaymentMethod method,
                                     BigDecimal amount,
                                     String description,
                                     @Nullable String returnUrl,
                                     String notifyUrl,
                                     PaymentResponseType preferredResponseType) {
}
