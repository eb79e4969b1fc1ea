/*
 * Holds a payment method's provider settings as an untyped map keyed by string, with Lombok
 * generating accessors, a builder and both constructors.
 */
package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentMethodConfig {

    /**
     * Provider-specific settings of the payment method.
     */
    private Map<String, Object> settings;
}
