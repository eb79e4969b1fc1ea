/*
 * Row of payment_methods that pairs a PaymentProvider with a PaymentScene under a display name.
 * Provider settings sit in a PaymentMethodConfig. PaymentMethodResponse maps a null isEnabled to
 * false.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A payment method: a provider configured for a payment scene.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_methods")
public class PaymentMethod {
    @Id
    private Long id;

    private PaymentProvider provider;

    private PaymentScene scene;

    private String name;

    private PaymentMethodConfig config;

    private Boolean isEnabled;
}
