/*
 * Maps a product variant's spec values to and from payload records, keeping specId, name, value
 * and list order.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.ProductVariant;

public record SpecValuePayload(
    String specId,
    String name,
    String value
) {

    /**
     * A null list is not checked here and throws NullPointerException; an empty list gives an
     * empty list.
     */
    public static List<SpecValuePayload> from(List<ProductVariant.SpecValue> specValues) {
        return specValues.stream()
            .map(specValue -> new SpecValuePayload(specValue.getSpecId(),
                specValue.getName(),
                specValue.getValue()))
            .toList();
    }

    /**
     * Same null and empty behaviour as from.
     */
    public static List<ProductVariant.SpecValue> to(List<SpecValuePayload> payloads) {
        return payloads.stream()
            .map(payload -> ProductVariant.SpecValue.builder()
                .specId(payload.specId)
                .name(payload.name)
                .value(payload.value)
                .build())
            .toList();
    }
}
