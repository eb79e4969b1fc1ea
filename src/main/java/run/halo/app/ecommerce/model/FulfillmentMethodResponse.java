/*
 * Immutable view of a FulfillmentMethod. Its toResponse factory copies each field and renames
 * isActive and isAutomated to active and automated.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.entity.FulfillmentMethod;
import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;
import run.halo.app.ecommerce.entity.FulfillmentType;

@Builder
public record FulfillmentMethodResponse(
    Long id,
    String name,
    FulfillmentType type,
    String instructions,
    FulfillmentMethodConfig config,
    Boolean active,
    Boolean automated
) {

    /**
     * A null method throws NullPointerException on the first getter; null fields on the entity
     * pass through as null.
     */
    public static FulfillmentMethodResponse toResponse(FulfillmentMethod method) {
        return FulfillmentMethodResponse.builder()
            .id(method.getId())
            .name(method.getName())
            .type(method.getType())
            .instructions(method.getInstructions())
            .config(method.getConfig())
            .active(method.getIsActive())
            .automated(method.getIsAutomated())
            .build();
    }
}
