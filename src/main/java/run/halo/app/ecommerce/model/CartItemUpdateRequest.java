/*
 * Holds a cart item's new quantity; validation accepts only 1 through 999 and rejects null.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

public record CartItemUpdateRequest(
    @NotNull
    @Positive
    @Max(999)
    Integer quantity
) {
}
