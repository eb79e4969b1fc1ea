/*
 * Maps one row of the fulfillment_labels table through Spring Data relational mapping, holding a
 * fulfillment's carrier, tracking and label links, status and per-stage timestamps; Lombok
 * generates accessors, field-based equality, constructors and a builder.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Table("fulfillment_labels")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FulfillmentLabel {
    /**
     * Primary key; when it is null, Spring Data treats the entity as new on save.
     */
    @Id
    private Long id;

    private Long fulfillmentId;

    private String carrier;

    private String trackingNumber;

    private String trackingUrl;

    private String labelUrl;

    private FulfillmentLabelStatus status;

    private Instant createdAt;

    private Instant updatedAt;

    private Instant shippedAt;

    private Instant deliveredAt;

    private Instant cancelledAt;

    public enum FulfillmentLabelStatus {
        PENDING,
        SHIPPED,
        DELIVERED,
        CANCELED
    }
}
