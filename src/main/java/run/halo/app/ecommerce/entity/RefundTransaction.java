/*
 * Plain record of one refund sent to a payment gateway, linking a refund id to the gateway's
 * refund and original transaction ids. Lombok generates accessors, equality, both constructors and
 * a builder.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;

/**
 * 退款交易实体（用于跟踪支付网关的退款交易记录）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RefundTransaction {

    public enum RefundTransactionStatus {
        PENDING,
        SUCCESS,
        FAILED
    }

    @Id
    private Long id;

    private Long refundId;

    private BigDecimal amount;

    private String paymentGateway;

    private String gatewayRefundTransactionId;

    /**
     * Gateway id of the payment being refunded, held apart from the gateway's id for this refund.
     */
    private String originalGatewayTransactionId;

    private RefundTransactionStatus status;

    private Instant createdAt;

    private Instant completedAt;
}
