/*
 * Mutable request body for a fulfillment method. Bean validation requires a non-blank name and a
 * non-null type; instructions, config, active and automated may all be null.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;
import run.halo.app.ecommerce.entity.FulfillmentType;

@Data
public class FulfillmentMethodRequest {

    @NotBlank
    private String name;

    @NotNull
    private FulfillmentType type;

    private String instructions;

    private FulfillmentMethodConfig config;

    private Boolean active;

    private Boolean automated;
}
