/*
 * Mirrors most CheckoutContext fields, built with Lombok the same way, but holds response-shaped
 * items and omits customer notes, the selected payment method and the save-address flag.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Checkout state returned to the client.
 * Contains additional fields like the available payment methods.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CheckoutContextResponse {

    private String id;
    private List<CheckoutItemResponse> items;
    private Boolean isShippingRequired;
    private CalculateResult calculateResult;
    /**
     * Both this and userAddress are nullable, so a response may carry neither address form.
     */
    private @Nullable Long selectedAddressId;
    private @Nullable UserAddressUpsertRequest userAddress;
    private CheckoutSource source;
    private Long salesChannelId;

    private List<PaymentMethodPublicResponse> availablePaymentMethods;

}
