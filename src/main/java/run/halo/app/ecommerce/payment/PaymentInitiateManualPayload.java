/*
 * Immutable record holding payment instructions and the receiving bank's account name, account
 * number, bank name and address.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiateManualPayload(String instructions,
                                           String accountName,
                                           String accountNumber,
                                           String bankName,
                                           String bankAddress) {
}
