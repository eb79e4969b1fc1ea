/*
 * Offers bank transfer as a manual payment method that needs no online gateway. It supplies
 * display metadata and a form schema for admins to configure the receiving account. Both settings
 * validation and payment initiation turn the stored settings map into BankTransferProperties, so
 * that record is the one place where the keys are read. Initiation returns at once with the
 * account details the buyer needs to pay offline.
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
 * 银行转账支付提供者。
 * <p>
 * 提供银行转账支付方式，用户需要线下转账。
 * </p>
 */
@Component
@RequiredArgsConstructor
class BankTransferPaymentProvider extends AbstractManualPaymentProvider {

    /**
     * 配置校验器。
     */
    private final Validator validator;

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.BANK_TRANSFER;
    }

    @Override
    public String getDisplayName() {
        return "银行转账";
    }

    @Override
    public String getDescription() {
        return "通过银行转账进行支付，适用于对公转账、银行汇款等场景。";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/bank.svg";
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // Each entry is a FormKit-style field description. Its "name" must match a key read in
        // BankTransferProperties.from. The "length:0,100" and "length:0,200" limits match the
        // record's @Size maxima, so a 101-character bank name fails both checks.
        return List.of(
            Map.of(
                "$formkit", "text",
                "name", "bankName",
                "label", "收款银行",
                "placeholder", "请输入收款银行名称",
                "help", "例如：中国工商银行",
                "validation", "required|length:0,100"
            ),
            Map.of(
                "$formkit", "text",
                "name", "bankAddress",
                "label", "银行支行地址",
                "placeholder", "请输入银行支行地址",
                "help", "例如：北京市朝阳区建国路支行",
                "validation", "required|length:0,200"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountName",
                "label", "收款账户名",
                "placeholder", "请输入收款账户名称",
                "help", "收款人姓名或公司名称",
                "validation", "required|length:0,100"
            ),
            Map.of(
                "$formkit", "text",
                "name", "accountNumber",
                "label", "收款账号",
                "placeholder", "请输入收款账号",
                "validation", "required|length:0,100"
            ),
            Map.of(
                "$formkit", "textarea",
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
        var properties = BankTransferProperties.from(config.getSettings());
        return validator.validateObject(properties);
    }

    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(
        PaymentInitiateContext context,
        ServerWebExchange exchange
    ) {
        var config = context.method().getConfig();
        // A method without a config falls back to an empty map, so every property becomes null
        // rather than the method failing.
        var settings = config != null ? config.getSettings() : Map.<String, Object>of();
        var properties = BankTransferProperties.from(settings);

        var gatewayPayload = PaymentInitiateBankTransferPayload.builder()
            .instructions(properties.instructions())
            .bankName(properties.bankName())
            .bankAddress(properties.bankAddress())
            .accountName(properties.accountName())
            .accountNumber(properties.accountNumber())
            .build();

        // The response reports success even when some bank fields are null. The MANUAL response
        // type tells the caller that payment happens outside the system, with no redirect or
        // gateway call.
        var payload = PaymentInitiatePayload.builder()
            .success(true)
            .payload(PaymentInitiateGatewayPayload.builder()
                .bankTransfer(gatewayPayload)
                .build())
            .responseType(PaymentResponseType.MANUAL)
            .build();
        return Mono.just(payload);
    }

    /**
     * The component annotations hold the limits that validateSettings checks through the injected
     * Validator.
     */
    @Builder
    record BankTransferProperties(
        @Size(max = 100) String bankName,
        @Size(max = 200) String bankAddress,
        @Size(max = 100) String accountName,
        @Size(max = 100) String accountNumber,
        @NotBlank @Size(max = 200) String instructions
    ) {
        /**
         * Keys missing from the map become null fields. A value that is not a String makes the
         * cast throw ClassCastException.
         */
        static BankTransferProperties from(Map<String, Object> settings) {
            return BankTransferProperties.builder()
                .bankName((String) settings.get("bankName"))
                .bankAddress((String) settings.get("bankAddress"))
                .accountName((String) settings.get("accountName"))
                .accountNumber((String) settings.get("accountNumber"))
                .instructions((String) settings.get("instructions"))
                .build();
        }
    }
}
