/*
 * Immutable pair of payment instructions and the URL of a QR code image.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiatePaymentQrcodePayload(String instructions, String qrcodeImageUrl) {
}
