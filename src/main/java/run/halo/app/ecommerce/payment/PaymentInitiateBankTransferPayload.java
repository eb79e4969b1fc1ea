package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * Bank transfer payment initiation payload.
 */
@Builder
public record PaymentInitiateBankTransferPayload(
    String instructions,
    String accountName,
    String accountNumber,
    String bankName,
    String bankAddress
) {
}
