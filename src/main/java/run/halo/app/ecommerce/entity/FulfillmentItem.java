/*
 * Maps one row of the fulfillment_items table, tying a quantity of an order item to a fulfillment
 * along with what was delivered. Its payload nests licenses, download links and activation codes,
 * each carrying a free-form annotations map.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;
import java.time.Period;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Builder alone would clash with the no-args constructor, so AllArgsConstructor is declared
 * explicitly.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillment_items")
public class FulfillmentItem {
    /**
     * A null id marks the entity as new, so Spring Data inserts it.
     */
    @Id
    private Long id;
    private Long fulfillmentId;
    private Long orderItemId;
    private Integer quantity;
    private DeliveryPayload deliveryPayload;
    private String instructions;

    // -- Records for Delivery Payload --
    public record DeliveryPayload(
        List<LicensePayload> licenses,
        List<DownloadLinkPayload> downloadLinks,
        List<ActivationCodePayload> activationCodes
    ) {}

    /**
     * Here gracePeriod is a date-based Period, unlike the instants around it.
     */
    public record LicensePayload(
        String licenseId,
        String subject,
        String issuer,
        Instant issuedAt,
        Instant notBefore,
        Instant expirationTime,
        Period gracePeriod,
        String licenseType,
        Map<String, Object> annotations
    ) {}

    public record DownloadLinkPayload(String attachmentId, Map<String, Object> annotations) {}

    public record ActivationCodePayload(String code, Map<String, Object> annotations) {}
}
