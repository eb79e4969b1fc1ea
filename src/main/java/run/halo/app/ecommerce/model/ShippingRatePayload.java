/*
 * Moves a shipping rate between entity and transport form in both directions. from reads an entity
 * into a payload, and apply writes the payload's editable fields back onto an entity.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ShippingRate;

/**
 * minValue and maxValue bound the rate for its criteriaType; no check here keeps minValue below
 * maxValue.
 */
@Builder
public record ShippingRatePayload(Long id, String name, String description, BigDecimal price,
                                  ShippingRate.ShippingRateCriteriaType criteriaType, BigDecimal minValue,
                                  BigDecimal maxValue
) {
    /**
     * Copies all seven fields, including id, so the payload can identify the stored rate.
     */
    public static ShippingRatePayload from(ShippingRate rate) {
        return ShippingRatePayload.builder()
            .id(rate.getId())
            .name(rate.getName())
            .description(rate.getDescription())
            .price(rate.getPrice())
            .criteriaType(rate.getCriteriaType())
            .minValue(rate.getMinValue())
            .maxValue(rate.getMaxValue())
            .build();
    }

    /**
     * Overwrites every field except id on the given entity, including with null values. Leaving id
     * untouched keeps the entity's identity, so a payload cannot move an update onto another row.
     */
    public void apply(ShippingRate rate) {
        rate.setName(name);
        rate.setDescription(description);
        rate.setPrice(price);
        rate.setCriteriaType(criteriaType);
        rate.setMinValue(minValue);
        rate.setMaxValue(maxValue);
    }
}
