/*
 * Carries a shipping zone together with its rates between the entity layer and callers. from
 * builds the payload from a zone plus a separately supplied rate collection, while apply writes
 * only the editable zone fields back onto an existing entity.
 */
package run.halo.app.ecommerce.model;

import java.util.Collection;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.ShippingRate;
import run.halo.app.ecommerce.entity.ShippingZone;

@Builder
public record ShippingZonePayload(
    Long id,
    String name,
    String description,
    List<String> provinceCodes,
    @Nullable List<ShippingRatePayload> shippingRates
) {

    /**
     * The payload's rates are the supplied collection mapped in iteration order; an empty
     * collection gives an empty list, not null.
     */
    public static ShippingZonePayload from(ShippingZone shippingZone,
        Collection<ShippingRate> shippingRates) {
        return ShippingZonePayload.builder()
            .id(shippingZone.getId())
            .name(shippingZone.getName())
            .description(shippingZone.getDescription())
            .provinceCodes(shippingZone.getProvinceCodes())
            .shippingRates(shippingRates.stream()
                .map(ShippingRatePayload::from)
                .toList())
            .build();
    }

    /**
     * id and shippingRates are not copied, so rates need separate handling, and null fields
     * overwrite existing values.
     */
    public void apply(ShippingZone actual) {
        actual.setName(name);
        actual.setDescription(description);
        actual.setProvinceCodes(provinceCodes);
    }
}
