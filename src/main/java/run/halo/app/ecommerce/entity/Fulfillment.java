/*
 * Table-mapped record of one fulfillment of an order, linked to it only by orderId, with
 * Lombok-generated accessors, builder and constructors. Its status takes PENDING or SHIPPED, and
 * three timestamps record processing, completion and the last change.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A fulfillment (shipment or delivery) of some items of an order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillments")
public class Fulfillment {
    @Id
    private Long id;

    private Long orderId;

    private FulfillmentType type;

    private FulfillmentStatus status;

    private Instant processedAt;

    private Instant completedAt;

    private Instant updatedAt;

    public enum FulfillmentStatus {
        PENDING,
        SHIPPED
    }
}
