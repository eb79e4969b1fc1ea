/*
 * Mutable API view of a PaymentMethod. The one-argument from copies the entity, keeps only the
 * settings map of its config, and turns a null enabled flag into false. The two-argument form
 * builds on it and adds the provider's display name and icon URL.
 */
package run.halo.app.ecommerce.model;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

@Data
@Builder
public class PaymentMethodResponse {

    private Long id;
    private PaymentProvider provider;
    private String providerDisplayName;
    private String providerIconUrl;
    private PaymentScene scene;
    private String name;
    private Map<String, Object> config;
    private Boolean enabled;

    /**
     * 从 DB 实体构建（无 provider 实例，不含 displayName 和 iconUrl）
     */
    public static PaymentMethodResponse from(PaymentMethod pm) {
        // A null config yields a null settings map, not an empty one.
        return PaymentMethodResponse.builder()
            .id(pm.getId())
            .provider(pm.getProvider())
            .scene(pm.getScene())
            .name(pm.getName())
            .config(pm.getConfig() != null ? pm.getConfig().getSettings() : null)
            .enabled(Boolean.TRUE.equals(pm.getIsEnabled()))
            .build();
    }

    /**
     * 从 DB 实体 + PaymentMethodProvider 实例构建，补充 displayName 和 iconUrl。
     */
    public static PaymentMethodResponse from(PaymentMethod pm, PaymentMethodProvider provider) {
        // Reuses the single-argument mapping, then fills the two provider fields through the
        // Lombok setters, so both overloads agree on the shared fields.
        var response = from(pm);
        response.setProviderDisplayName(provider.getDisplayName());
        response.setProviderIconUrl(provider.getIconUrl());
        return response;
    }
}
