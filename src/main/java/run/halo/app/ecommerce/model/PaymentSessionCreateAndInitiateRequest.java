/*
 * Carries the payment method ID and optional return URL; Bean Validation rejects a null, zero or
 * negative ID.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.Data;

@Data
@Schema(description = "创建支付会话并发起支付请求")
public class PaymentSessionCreateAndInitiateRequest {

    @Schema(description = "支付方式 ID", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotNull
    @Positive
    private Long paymentMethodId;

    /**
     * No constraint applies, so null, empty or any string passes validation.
     */
    @Schema(description = "支付成功后的返回 URL")
    private String returnUrl;
}
