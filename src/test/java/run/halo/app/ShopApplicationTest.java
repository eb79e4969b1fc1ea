/*
 * Checks the started application end to end. The public provinces route answers 200 without
 * credentials and contains province code 11. The console category route answers 401 with no
 * credentials, 403 for the customer and 200 for the admin.
 */
package run.halo.app;

import org.junit.jupiter.api.Test;

class ShopApplicationTest extends IntegrationTest {

    @Test
    void startsAndGuardsTheConsole() {
        webClient.get().uri("/apis/api.ecommerce.halo.run/v1alpha1/provinces")
            .exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$[?(@.code == '11')].name").isEqualTo("北京市");
        webClient.get().uri(CONSOLE + "/product-categories")
            .exchange()
            .expectStatus().isUnauthorized();
        customer().get().uri(CONSOLE + "/product-categories")
            .exchange()
            .expectStatus().isForbidden();
        admin().get().uri(CONSOLE + "/product-categories")
            .exchange()
            .expectStatus().isOk();
    }
}
