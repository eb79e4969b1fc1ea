/*
 * Holds one refunded line as a Lombok data class, linked by refundId and orderItemId to a refund
 * and an order item.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;

/**
 * Entity representing an item being refunded.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RefundItem {

    @Id
    private Long id;

    private Long refundId;

    private Long orderItemId;

    private Integer quantity;

    private BigDecimal refundAmount;

    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean restockFlag;
}
