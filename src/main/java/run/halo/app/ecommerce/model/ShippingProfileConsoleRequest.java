/*
 * Carries a console request to create or update a shipping profile, with Jakarta Bean Validation
 * limits on its text fields.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * The name must contain a non-whitespace character and be at most 100 characters long. The
 * description may be null or up to 255 characters. Either list may be null.
 */
@Builder
public record ShippingProfileConsoleRequest(@NotBlank
                                            @Size(max = 100)
                                            String name,
                                            @Size(max = 255)
                                            @Nullable
                                            String description,
                                            @Nullable List<Long> productVariantIds,
                                            @Nullable List<ShippingZonePayload> shippingZones) {
}
