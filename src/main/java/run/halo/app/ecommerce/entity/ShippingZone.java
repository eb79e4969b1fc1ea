/*
 * Row of shipping_zones that belongs to one profile through shippingProfileId, with provinceCodes
 * listing the provinces it covers. ShippingProfileServiceImpl deletes and recreates every zone of
 * a profile on each update, so zone ids change then.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A shipping zone of a shipping profile, made of provinces.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("shipping_zones")
public class ShippingZone {
    @Id
    private Long id;

    private Long shippingProfileId;

    private String name;

    private String description;

    private List<String> provinceCodes;

    private Instant createdAt;

    private Instant updatedAt;
}
