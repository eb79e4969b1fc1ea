/*
 * Maps a row of fulfillment_methods: a named method of a FulfillmentType with free-text
 * instructions, a config object and two Boolean flags, marking it active and automated.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A fulfillment method (shipping, pickup, etc.) configured by the shop.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillment_methods")
public class FulfillmentMethod {
    @Id
    private Long id;

    private String name;

    private FulfillmentType type;

    private String instructions;

    /**
     * Stored as JSON; DatabaseTest saves a config map and checks that the value read back is
     * equal.
     */
    private FulfillmentMethodConfig config;

    private Boolean isActive;

    private Boolean isAutomated;
}
