/*
 * Offers a bank-transfer payment option. It describes itself for display and supplies a form
 * schema whose field names are the setting keys. It checks saved settings against bean-validation
 * rules. At checkout it returns the configured bank details so the buyer can transfer the money by
 * hand. Settings travel as a string-keyed map from PaymentMethodConfig, into ManualProperties for
 * validation and into the manual payload for checkout; no money is collected or verified in this
 * class.
 */
package run.halo.app.ecommerce.payment;

import jakarta.validation.constraints.NotBlank;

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
 * 手动支付提供者。
 * <p>
 * 用户通过线下转账或手动确认的方式进行支付。
 * </p>
 */
@Component
@RequiredArgsConstructor
class ManualPaymentProvider extends AbstractManualPaymentProvider {

    /**
     * 配置校验器。
     */
    private final Validator validator;

    /**
     * The provider key and the display strings below are fixed constants and do not depend on any
     * configured settings.
     */
    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.MANUAL;
    }

    @Override
    public String getDisplayName() {
        return "手动转账";
    }

    @Override
    public String getDescription() {
        return "线下转账或手动确认支付方式，适用于对公转账、银行汇款等场景";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/bank.svg";
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        return List.of(
            Map.of(
                "$formkit", "text",
                "name", "bankName",
                "label", "收款银行",
                "placeholder", "请输入收款银行名称",
                "help", "例如：中国工商银行",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "bankAddress",
                "label", "银行支行地址",
                "placeholder", "请输入银行支行地址",
                "help", "例如：北京市朝阳区建国路支行",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountName",
                "label", "收款账户名",
                "placeholder", "请输入收款账户名称",
                "help", "收款人姓名或公司名称",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountNumber",
                "label", "收款账号",
                "placeholder", "请输入收款账号",
                "validation", "required"
            ),
            Map.of(
                "$formkit", "textarea",
                "name", "instructions",
                "label", "付款说明",
                "placeholder", "请输入付款说明，会展示给用户",
                "help", "向用户展示的付款指引说明"
            )
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        // A field missing from the settings map becomes null here, which @NotBlank then reports as
        // an error.
        var properties = ManualProperties.from(config.getSettings());
        // Every constraint violation is collected into the returned Errors at once; an Errors with
        // no entries means all four bank fields are non-blank.
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(
        PaymentInitiateContext context,
        ServerWebExchange exchange
    ) {
        // 从支付方式配置中读取设置
        var config = context.method().getConfig();
        // With no config, an empty map makes every field fall back to its default: instructions
        // gets the fixed transfer prompt and the bank fields become empty strings. The default is
        // used only when a key is absent.
        Map<?, Object> settings = config != null
            ? config.getSettings()
            : Map.of();

        // 构建手动支付参数
        var manualPayload = PaymentInitiateManualPayload.builder()
            .instructions(settings.getOrDefault("instructions", "请完成转账后联系客服确认").toString())
            .accountName(settings.getOrDefault("accountName", "").toString())
            .accountNumber(settings.getOrDefault("accountNumber", "").toString())
            .bankName(settings.getOrDefault("bankName", "").toString())
            .bankAddress(settings.getOrDefault("bankAddress", "").toString())
            .build();

        // Success is set unconditionally, and the MANUAL response type points the caller to the
        // bank details in the manual sub-payload. For example, with no config the buyer sees the
        // default prompt and empty account fields.
        var payload = PaymentInitiatePayload.builder()
            .success(true)
            .payload(PaymentInitiateGatewayPayload.builder()
                .manual(manualPayload)
                .build())
            .responseType(PaymentResponseType.MANUAL)
            .build();
        // Nothing here waits on I/O; the payload is already built when the Mono is created.
        return Mono.just(payload);
    }

    /**
     * Typed view of the settings map, used in this class only for validation; instructions has no
     * constraint because the form treats it as optional.
     */
    @Builder
    record ManualProperties(
        @NotBlank String bankName,
        @NotBlank String bankAddress,
        @NotBlank String accountName,
        @NotBlank String accountNumber,
        String instructions
    ) {
        /**
         * Keys are read by the same names the form schema uses; a non-String value throws
         * ClassCastException before validation can run.
         */
        static ManualProperties from(Map<String, Object> settings) {
            return ManualProperties.builder()
                .bankName((String) settings.get("bankName"))
                .bankAddress((String) settings.get("bankAddress"))
                .accountName((String) settings.get("accountName"))
                .accountNumber((String) settings.get("accountNumber"))
                .instructions((String) settings.get("instructions"))
                .build();
        }
    }
}
