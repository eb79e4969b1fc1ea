/*
 * Request body for a payment method. Validation requires provider, scene, a non-blank name and a
 * non-null config map; enabled may be left null.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;

@Data
public class PaymentMethodRequest {

    @NotNull
    private PaymentProvider provider;

    @NotNull
    private PaymentScene scene;

    @NotBlank
    private String name;

    @NotNull
    private Map<String, Object> config;

    private Boolean enabled;
}
