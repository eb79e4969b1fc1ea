/*
 * Defines a manual payment method in which the buyer scans a QR code image uploaded by the
 * merchant. The form schema's two field names match the settings keys that QrcodeProperties.from
 * reads. validateSettings checks those settings against the record's constraints. initiatePayment
 * copies the same values into a payload marked successful, without calling any external gateway.
 */
package run.halo.app.ecommerce.payment;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * 收款码支付提供者
 * <p>
 * 用户通过扫描收款码进行支付的方式，适用于线下支付场景。
 */
@Component
@RequiredArgsConstructor
class PaymentQrcodePaymentProvider extends AbstractManualPaymentProvider {

    private final Validator validator;

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.PAYMENT_QRCODE;
    }

    @Override
    public String getDisplayName() {
        return "收款码支付";
    }

    @Override
    public String getDescription() {
        return "用户通过扫描收款码进行支付的方式，适用于线下支付场景。";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/qrcode.svg";
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // The field names must equal the keys read in QrcodeProperties.from. The length limits of
        // 500 and 200 mirror the @Size bounds, so the form and the server validate alike.
        return List.of(
            Map.of("$formkit", "attachment",
                "accepts", List.of("image/*"),
                "name", "qrcodeImageUrl",
                "label", "收款码二维码图片链接",
                "placeholder", "请输入收款码二维码图片链接",
                "help", "用户扫码支付时展示的二维码图片链接",
                "validation", "required|length:0,500"
            ),
            Map.of("$formkit", "textarea",
                "name", "instructions",
                "label", "付款说明",
                "validation", "required|length:0,200",
                "placeholder", "请输入付款说明，会展示给用户",
                "help", "向用户展示的付款指引说明"
            )
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        var qrcodeProperties = QrcodeProperties.from(config.getSettings());
        // The returned Errors is empty when both fields are non-blank and within their size
        // limits.
        return validator.validateObject(qrcodeProperties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        var methodConfig = context.method().getConfig();
        // A method with no config falls back to an empty map, so both properties become null
        // instead of throwing. Settings are not revalidated here, so missing values reach the
        // payload as null.
        var settings = methodConfig != null ? methodConfig.getSettings() : Map.<String, Object>of();
        var qrcodeProps = QrcodeProperties.from(settings);

        var paymentQrcodePayload = PaymentInitiatePaymentQrcodePayload.builder()
            .instructions(qrcodeProps.instructions())
            .qrcodeImageUrl(qrcodeProps.qrcodeImageUrl())
            .build();

        var payload = PaymentInitiatePayload.builder()
            .success(true)
            .payload(PaymentInitiateGatewayPayload.builder()
                .paymentQrcode(paymentQrcodePayload)
                .build())
            .responseType(PaymentResponseType.MANUAL)
            .build();
        return Mono.just(payload);
    }

    @Builder
    record QrcodeProperties(@NotBlank @Size(max = 500) String qrcodeImageUrl,
                            @NotBlank @Size(max = 200) String instructions) {

        static QrcodeProperties from(Map<String, Object> settings) {
            return builder()
                .qrcodeImageUrl((String) settings.get("qrcodeImageUrl"))
                .instructions((String) settings.get("instructions"))
                .build();
        }
    }
}
