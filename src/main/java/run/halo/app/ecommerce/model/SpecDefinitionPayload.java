/*
 * Converts product spec definitions between payload records and Product.SpecDefinition entities in
 * both directions, field for field.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Product;

public record SpecDefinitionPayload(
    String id,
    String name,
    boolean usedForSku,
    List<Product.SpecDefinitionValue> values
) {

    /**
     * A null input returns null rather than an empty list, and element order is kept.
     */
    public static List<Product.SpecDefinition> to(List<SpecDefinitionPayload> payloads) {
        if (payloads == null) {
            return null;
        }
        return payloads.stream()
            .map(payload -> Product.SpecDefinition.builder()
                .id(payload.id)
                .name(payload.name)
                .usedForSku(payload.usedForSku)
                .values(payload.values)
                .build())
            .toList();
    }

    /**
     * Inverse of to, with the same null handling; each definition's value list is handed over as
     * returned by getValues.
     */
    public static List<SpecDefinitionPayload> from(List<Product.SpecDefinition> definitions) {
        if (definitions == null) {
            return null;
        }
        return definitions.stream()
            .map(def -> new SpecDefinitionPayload(def.getId(), def.getName(), def.isUsedForSku(),
                def.getValues()))
            .toList();
    }
}
