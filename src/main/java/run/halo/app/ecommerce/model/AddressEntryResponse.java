/*
 * Carries an address entry's code and name as an immutable record, filled from an AddressService
 * entry through the Lombok builder.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.service.AddressService.AddressEntry;

@Builder
public record AddressEntryResponse(
    String code,
    String name
) {
    
    /**
     * Copies the entry's code and name unchanged; a null entry throws NullPointerException.
     */
    public static AddressEntryResponse from(AddressEntry entry) {
        return AddressEntryResponse.builder()
            .code(entry.getCode())
            .name(entry.getName())
            .build();
    }
}
