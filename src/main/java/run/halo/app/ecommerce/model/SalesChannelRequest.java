/*
 * Request body for a sales channel. Under Bean Validation, code must be non-null and name must be
 * non-blank, while description and enabled may be null.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.SalesChannel;

@Builder
public record SalesChannelRequest(@NotNull SalesChannel.SalesChannelCode code,
                                  @NotBlank String name,
                                  @Nullable String description,
                                  @Nullable Boolean enabled) {
}
