/*
 * Holds one refund request as a Lombok data class with builder and both constructors. The Spring
 * Data @Id field identifies it, orderId and customerId link it by id, and status holds a
 * RefundStatus value.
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
 * Entity representing a refund request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Refund {

    @Id
    private Long id;

    private String refundCode;

    private Long orderId;

    private Long customerId;

    /**
     * BigDecimal keeps money amounts as exact decimals.
     */
    private BigDecimal totalAmount;

    private RefundStatus status;

    private String reason;

    private String adminNotes;

    /**
     * Each step of a refund has its own timestamp field, and nothing in this class sets them.
     */
    private Instant requestedAt;

    private Instant approvedAt;

    private Instant completedAt;

    private Instant updatedAt;

    /**
     * Refund status.
     */
    public enum RefundStatus {
        REQUESTED,
        APPROVED,
        REJECTED,
        PROCESSING,
        COMPLETED,
        FAILED
    }
}
