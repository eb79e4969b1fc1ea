/*
 * Result of starting a payment: a success flag, a response type, a gateway-specific payload and an
 * error message.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiatePayload(boolean success,
                                     PaymentResponseType responseType,
                                     PaymentInitiateGatewayPayload payload,
                                     String errorMessage) {
}
