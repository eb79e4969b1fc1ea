/*
 * Request body record for starting a payment, with optional method ID, return URL and preferred
 * response type.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Positive;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.payment.PaymentResponseType;

@Schema(description = "发起支付请求")
@Builder
public record PaymentInitiateRequest(
    @Positive @Nullable Long paymentMethodId,
    @Schema(description = "支付成功后的返回 URL") @Nullable String returnUrl,
    PaymentResponseType preferredResponseType) {
}
