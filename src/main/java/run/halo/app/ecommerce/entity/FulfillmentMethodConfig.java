/*
 * Carries a fulfillment method's free-form settings map, created through a Lombok-generated
 * builder.
 */
package run.halo.app.ecommerce.entity;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Builder;

@Builder
public record FulfillmentMethodConfig(
        @NotNull
        Map<String, Object> settings
) {

}
