/*
 * Maps shipping_rates: a named rate with a decimal price, tied to a shipping zone by
 * shippingZoneId. A criteriaType sits beside minValue and maxValue, which are decimal bounds.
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
 * A shipping rate of a shipping zone.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("shipping_rates")
public class ShippingRate {
    @Id
    private Long id;

    private Long shippingZoneId;

    private String name;

    private String description;

    private BigDecimal price;

    private ShippingRateCriteriaType criteriaType;

    private BigDecimal minValue;

    private BigDecimal maxValue;

    private Instant createdAt;

    private Instant updatedAt;

    /**
     * Names the measure a rate's criteria use; the constants are persisted by name, so renaming
     * one breaks rows that are already stored.
     */
    public enum ShippingRateCriteriaType {
        WEIGHT,
        PRICE
    }
}
