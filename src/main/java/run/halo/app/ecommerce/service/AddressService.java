/*
 * Contract for region data organised as provinces, their cities and the cities' areas, each level
 * listed by the code of its parent. It also checks that a province, city and area code triple
 * forms a valid address, and fills a UserAddress from its codes.
 */
package run.halo.app.ecommerce.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.AddressEntryResponse;

/**
 * The address (province / city / area) service.
 */
public interface AddressService {

    Flux<AddressEntryResponse> listProvinces();

    Flux<AddressEntryResponse> listCities(String provinceCode);

    Flux<AddressEntryResponse> listAreas(String cityCode);

    Mono<Boolean> isValidAddress(String provinceCode, String cityCode, String areaCode);

    /**
     * Fills the province, city and district names of the address from its codes.
     */
    Mono<Void> resolveUserAddress(UserAddress userAddress);

    /**
     * Tree node: children points down and parent points back up. parent is left out of JSON,
     * toString, equals and hashCode, because following it from a child would lead back into the
     * parent's children and loop.
     */
    @Data
    class AddressEntry {

        private String code;

        private String name;

        private List<AddressEntry> children;

        @JsonIgnore
        @ToString.Exclude
        @EqualsAndHashCode.Exclude
        private AddressEntry parent;
    }
}
