/*
 * Turns a FulfillmentProviderService into a response record. The from method reads the provider's
 * type, display name, description and configuration form schema once each and sets them through
 * the Lombok builder.
 */
package run.halo.app.ecommerce.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;

import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.fulfillment.FulfillmentProviderService;

/**
 * <p>Response schema for fulfillment provider information.</p>
 */
@Builder
public record FulfillmentProviderResponse(
    FulfillmentType type,
    String displayName,
    String description,
    List<Map<String, Object>> configFormSchema
) {

    /**
     * The record keeps the schema list that the provider returned, without copying it, so its maps
     * reach the response as they are.
     */
    public static FulfillmentProviderResponse from(FulfillmentProviderService provider) {
        return FulfillmentProviderResponse.builder()
            .type(provider.getType())
            .displayName(provider.getDisplayName())
            .description(provider.getDescription())
            .configFormSchema(provider.getConfigFormSchema())
            .build();
    }
}
