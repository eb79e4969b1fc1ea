/*
 * Integration test that the public address lookups answer a client that has not signed in. It
 * checks the cities of province 11, the areas of cities 1101 and 6501 by area code, and an empty
 * array, not an error, for province code 00.
 */
package run.halo.app.ecommerce.router.shared;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;

class AddressRouterTest extends IntegrationTest {

    private static final String API = "/apis/api.ecommerce.halo.run/v1alpha1";

    @Test
    void looksUpCitiesAndAreasWithoutSignIn() {
        webClient.get().uri(API + "/provinces/11/cities").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$[0].code").isEqualTo("1101");
        webClient.get().uri(API + "/cities/1101/areas").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$[?(@.code == '110102')].name").isEqualTo("西城区");
        webClient.get().uri(API + "/cities/6501/areas").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$[?(@.code == '650102')].name").isEqualTo("天山区");
        webClient.get().uri(API + "/provinces/00/cities").exchange()
            .expectStatus().isOk()
            .expectBody().json("[]");
    }
}
