/*
 * Copies a buyer's checkout submission onto a CheckoutContext. Each submitted item is matched to
 * the context's verified items by product variant ID, and its quantity and shipping rate are
 * written there. The address choice, notes and save-address flag are then set on the context.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public record CheckoutSubmitRequest(
    @Nullable
    List<@Valid CheckoutSubmitItem> items,
    @Positive
    @Nullable
    Long selectedAddressId,
    @Size(max = 500)
    @Nullable
    String customerNotes,
    @Valid
    @Nullable
    UserAddressUpsertRequest userAddress,
    Boolean saveAsNewAddress
) {

    public void apply(CheckoutContext context) {
        // Null items count as an empty list. If a variant ID appears twice, the later entry wins:
        // two entries for variant 7 with quantities 1 then 3 leave 3.
        final Map<Long, CheckoutSubmitItem> productVariantItemMap = Optional.ofNullable(items)
            .orElse(List.of())
            .stream()
            .collect(Collectors.toMap(
                CheckoutSubmitItem::productVariantId,
                Function.identity(),
                (first, last) -> last
            ));
        context.getItems()
            .forEach(item -> {
                final var submitItem = productVariantItemMap.get(item.getProductVariantId());
                // A context item with no matching submission keeps its current values. A submitted
                // variant that is absent from the context is ignored.
                if (submitItem != null) {
                    submitItem.apply(item);
                }
            });
        // These setters run whether or not the fields are set, so a null field replaces the
        // context's earlier value with null.
        context.setSelectedAddressId(selectedAddressId);
        context.setCustomerNotes(customerNotes);
        context.setUserAddress(userAddress);
        context.setSaveAsNewAddress(saveAsNewAddress);
    }

    public record CheckoutSubmitItem(
        @NotNull
        @Positive
        Long productVariantId,
        @NotNull
        @Positive
        Integer quantity,
        @Positive
        @Nullable
        Long selectedShippingRateId
    ) {
        /**
         * Both fields are overwritten, so a null selectedShippingRateId clears any rate already on
         * the item.
         */
        public void apply(VerifiedCheckoutItem item) {
            item.setQuantity(quantity);
            item.setSelectedShippingRateId(selectedShippingRateId);
        }
    }
}
