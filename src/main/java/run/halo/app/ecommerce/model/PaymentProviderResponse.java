/*
 * Wraps a payment method provider as a plain data object: the static factory reads the provider's
 * identifier, display text, icon, supported scenes and config form schema through its getters into
 * a Lombok builder.
 */
package run.halo.app.ecommerce.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

@Data
@Builder
public class PaymentProviderResponse {

    private PaymentProvider provider;
    private String displayName;
    private String description;
    private String iconUrl;
    private List<PaymentScene> supportedScenes;
    /**
     * Each map is one form-schema entry exactly as the provider returned it; no keys are checked
     * or changed here.
     */
    private List<Map<String, Object>> configFormSchema;

    /**
     * A null argument throws NullPointerException at the first getter call.
     */
    public static PaymentProviderResponse from(PaymentMethodProvider provider) {
        return PaymentProviderResponse.builder()
                .provider(provider.getProvider())
                .displayName(provider.getDisplayName())
                .description(provider.getDescription())
                .iconUrl(provider.getIconUrl())
                .supportedScenes(provider.getSupportedScenes())
                .configFormSchema(provider.getConfigFormSchema())
                .build();
    }
}
