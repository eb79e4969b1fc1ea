/*
 * Maps one row of the payment_sessions table through Spring Data Relational, linking a session to
 * an order and a payment method by their ids and tracking its progress with the nested status
 * enum.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * PaymentSession represents a payment attempt for an order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_sessions")
public class PaymentSession {
    /**
     * A null id marks the session as new, so Spring Data inserts it rather than updating an
     * existing row.
     */
    @Id
    private Long id;

    private String sessionCode;

    private Long orderId;

    private Long paymentMethodId;

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private String gatewayPayload;

    private String gatewayNotifyPayload;

    private String gatewayTradeNo;

    private Instant expireAt;

    private Instant paidAt;

    private Instant createdAt;

    private Instant updatedAt;

    public enum PaymentSessionStatus {
        PENDING,
        AUTHORIZED,
        SUCCESS,
        FAILED,
        EXPIRED,
        CANCELLED;
    }
}
