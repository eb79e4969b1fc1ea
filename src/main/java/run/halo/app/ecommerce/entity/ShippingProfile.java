/*
 * Row of shipping_profiles, which zones and variants point to by shippingProfileId.
 * ShippingProfileServiceImpl makes a new profile the default only when no default exists yet, and
 * never changes isDefault on update.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A shipping profile: a set of shipping zones with their rates.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("shipping_profiles")
public class ShippingProfile {
    @Id
    private Long id;

    private String name;

    private String description;

    private Boolean isDefault;

    private Instant createdAt;

    private Instant updatedAt;
}
