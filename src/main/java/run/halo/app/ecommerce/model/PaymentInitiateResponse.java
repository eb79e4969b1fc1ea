/*
 * Immutable result of starting a payment, built with Lombok's builder. It pairs the payment
 * session code with the provider and scene used and the PaymentInitiatePayload produced for that
 * payment.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentInitiatePayload;

@Schema(description = "发起支付响应")
@Builder
public record PaymentInitiateResponse(
    @Schema(description = "支付会话码") String sessionCode,
    PaymentProvider paymentProvider,
    PaymentScene paymentScene,
    PaymentInitiatePayload payload) {
}
