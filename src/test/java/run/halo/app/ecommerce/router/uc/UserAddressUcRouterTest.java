/*
 * Exercises the user-centre address API as the signed-in customer: create, read, update and delete
 * of one address, the rule that at most one address is the default, validation of region codes,
 * and isolation from other users. The helpers build a request body, post it and read back the
 * default flag, so each test can chain calls on the ids they return.
 */
package run.halo.app.ecommerce.router.uc;

import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;
import run.halo.app.ShopFixtures;

class UserAddressUcRouterTest extends IntegrationTest {

    private static final String ADDRESSES =
        "/apis/uc.api.ecommerce.halo.run/v1alpha1/user-addresses";

    /**
     * Only the district code and the default flag vary. Province and city codes stay fixed, so
     * passing a district from another city makes the codes inconsistent.
     */
    private static Map<String, Object> address(String districtCode, boolean isDefault) {
        return Map.of("firstName", "San", "lastName", "Zhang", "contactPhone", "13800000000",
            "provinceCode", "11", "cityCode", "1101", "districtCode", districtCode,
            "streetAddress", "UserAddressUcRouterTest Rd", "postalCode", "100000",
            "isDefault", isDefault);
    }

    /**
     * Posts the body, requires 201, and pulls the new id out of the returned JSON map.
     */
    private Long create(Map<String, Object> address) {
        return ShopFixtures.id(customer().post().uri(ADDRESSES).bodyValue(address).exchange()
            .expectStatus().isCreated()
            .expectBody(Map.class).returnResult().getResponseBody());
    }

    private void expectDefault(Long id, boolean isDefault) {
        customer().get().uri(ADDRESSES + "/{id}", id).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.isDefault").isEqualTo(isDefault);
    }

    @Test
    void managesTheSignedInCustomersAddresses() {
        var id = create(address("110101", false));
        // The listing resolves the region codes into names, and the JSON filters pick out those
        // names by this address's id.
        customer().get().uri(ADDRESSES).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$[?(@.id == %d)].province".formatted(id)).isEqualTo("北京市")
            .jsonPath("$[?(@.id == %d)].district".formatted(id)).isEqualTo("东城区");
        customer().put().uri(ADDRESSES + "/{id}", id).bodyValue(address("110102", false))
            .exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.district").isEqualTo("西城区");
        customer().delete().uri(ADDRESSES + "/{id}", id).exchange()
            .expectStatus().isNoContent();
        customer().get().uri(ADDRESSES + "/{id}", id).exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void keepsOneDefaultRefusesWrongCodesAndOtherUsersAddresses() {
        var first = create(address("110101", true));
        // Creating a second default address clears the flag on the first one. Updating the first
        // back to default then clears the flag on the second.
        var second = create(address("110101", true));
        expectDefault(first, false);
        customer().put().uri(ADDRESSES + "/{id}", first).bodyValue(address("110101", true))
            .exchange()
            .expectStatus().isOk();
        expectDefault(second, false);

        // a district of Shanghai under Beijing's city
        customer().post().uri(ADDRESSES).bodyValue(address("310101", false)).exchange()
            .expectStatus().isBadRequest();

        // Another signed-in user gets 404 for read, update and delete, just as for an address that
        // does not exist. The final check shows that the admin update left the first address as
        // the default.
        admin().get().uri(ADDRESSES + "/{id}", first).exchange()
            .expectStatus().isNotFound();
        admin().put().uri(ADDRESSES + "/{id}", first).bodyValue(address("110102", true))
            .exchange()
            .expectStatus().isNotFound();
        admin().delete().uri(ADDRESSES + "/{id}", first).exchange()
            .expectStatus().isNotFound();
        expectDefault(first, true);
    }
}
