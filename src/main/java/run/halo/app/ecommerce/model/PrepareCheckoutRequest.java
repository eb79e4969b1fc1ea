/*
 * Request to prepare a checkout: the item source, an optional address id and the item list. The
 * nested validator adds rules that depend on the source. For CART every item needs a positive
 * cartItemId and quantity, and for BUY_NOW every item needs a positive productVariantId and
 * quantity.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public record PrepareCheckoutRequest(
    @NotNull
    CheckoutSource source,
    @Nullable
    Long selectedAddressId,
    List<@Valid CheckoutItemPayload> items
) {

    /**
     * An enum with one constant gives a single shared, stateless Spring Validator.
     */
    public enum PrepareCheckoutFormValidator implements Validator {
        INSTANCE;

        @Override
        public boolean supports(final Class<?> clazz) {
            return PrepareCheckoutRequest.class.equals(clazz);
        }

        @Override
        public void validate(final Object target, final Errors errors) {
            var form = (PrepareCheckoutRequest) target;

            // A switch on a null enum throws NullPointerException, so source must already be
            // non-null when this runs; the @NotNull annotation by itself does not guard this
            // method.
            switch (form.source()) {
                case CART -> {
                    if (CollectionUtils.isEmpty(form.items())) {
                        errors.rejectValue("items", "items.empty",
                            "Cart item ids can not be empty when source is CART");
                        // Return early so an empty or null list is reported once as items.empty
                        // and is never scanned.
                        return;
                    }
                    // Check if all items have valid cartItemId and quantity > 0
                    boolean invalid = form.items().stream().anyMatch(
                        item -> item.cartItemId() == null || item.cartItemId() <= 0
                            || item.quantity() == null || item.quantity() <= 0);
                    // One bad item rejects the whole list with a single items.invalid error. For
                    // example, quantities 2 and 0 give one error on items, not one per element.
                    if (invalid) {
                        errors.rejectValue("items", "items.invalid",
                            "Cart item ids and quantities must be provided and valid when "
                                + "source is CART");
                    }
                }
                case BUY_NOW -> {
                    if (CollectionUtils.isEmpty(form.items())) {
                        errors.rejectValue("items", "items.empty",
                            "Product variant items can not be empty when source is BUY_NOW");
                        return;
                    }
                    // Check if all items have valid variantId and quantity > 0
                    boolean invalid = form.items().stream().anyMatch(
                        item -> item.productVariantId() == null || item.productVariantId() <= 0
                            || item.quantity() == null || item.quantity() <= 0);
                    if (invalid) {
                        errors.rejectValue("items", "items.invalid",
                            "Product variant ids and quantities must be provided and valid when "
                                + "source is BUY_NOW");
                    }
                }
                // Catches any other CheckoutSource value and reports it against the source field.
                default -> {
                    errors.rejectValue("source", "source.invalid", "Invalid checkout source");
                }
            }
        }
    }
}
