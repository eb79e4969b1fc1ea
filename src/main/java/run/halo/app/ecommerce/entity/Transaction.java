/*
 * Plain record of one payment through a gateway, tying order, payment session and customer ids to
 * the gateway's transaction id, amount and status. Lombok supplies accessors, constructors and a
 * builder.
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
 * 交易实体（用于跟踪支付网关的所有交易记录）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Transaction {

    public enum TransactionStatus {
        PENDING,
        SUCCESS,
        FAILED
    }

    @Id
    private Long id;

    private Long orderId;

    private Long paymentSessionId;

    private Long customerId;

    /**
     * BigDecimal keeps money exact, without binary floating-point rounding.
     */
    private BigDecimal amount;

    private String paymentGateway;

    private String gatewayTransactionId;

    private TransactionStatus status;

    private Instant createdAt;
}
