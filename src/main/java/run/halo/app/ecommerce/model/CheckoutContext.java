/*
 * Mutable Lombok holder for a checkout in progress: @Data supplies getters, setters, equals,
 * hashCode and toString, while @Builder and the two constructors let callers build it in one step
 * or fill it field by field.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Checkout state: verified items, calculated totals and the chosen address and payment method.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckoutContext {
    private String id;
    private List<VerifiedCheckoutItem> items;
    private Boolean isShippingRequired;
    private CalculateResult calculateResult;
    private @Nullable Long selectedAddressId;
    private String customerNotes;
    private Long salesChannelId;
    private @Nullable Long selectedPaymentMethodId;
    private CheckoutSource source;
    @Nullable UserAddressUpsertRequest userAddress;
    /**
     * Boxed and nullable, so an unset choice stays distinct from an explicit false.
     */
    @Nullable Boolean saveAsNewAddress;
}
