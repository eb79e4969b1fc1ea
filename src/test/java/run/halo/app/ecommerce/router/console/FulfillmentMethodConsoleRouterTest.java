/*
 * Drives the console fulfillment-method routes as the admin. One test lists the providers and
 * takes a method through create, update, read, list and delete. The other checks that a name
 * already taken is refused even with a leading space, and that update and delete of an unknown id
 * answer 404. Names start with FMCRT so list checks find this test's rows in the shared database.
 */
package run.halo.app.ecommerce.router.console;

import static org.hamcrest.Matchers.hasItem;
import static run.halo.app.ShopFixtures.id;

import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;

class FulfillmentMethodConsoleRouterTest extends IntegrationTest {

    private static final String METHODS = CONSOLE + "/fulfillment-methods";

    @Test
    void listsTheManualProviderAndCreatesGetsUpdatesListsAndDeletesMethods() {
        // The provider list must include a SHIPPING entry with the expected display name.
        admin().get().uri(CONSOLE + "/fulfillment-providers").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$[?(@.type == 'SHIPPING')].displayName").isEqualTo("手动发货");

        // Created with spaces around the name; the PUT below replaces that name, so trimming is
        // not asserted here.
        var id = id(fixtures.post("/fulfillment-methods", Map.of("name", " FMCRT courier ",
            "type", "SHIPPING", "instructions", "Ships in a day", "active", true)));
        // PUT sends the full method with new values. The JSON keys are active and automated, and
        // they surface again under those names in the read below.
        admin().put().uri(METHODS + "/{id}", id).bodyValue(Map.of("name", "FMCRT pickup",
                "type", "PICKUP", "config", Map.of("settings", Map.of("address", "Shop")),
                "active", false, "automated", true))
            .exchange().expectStatus().isOk();
        admin().get().uri(METHODS + "/{id}", id).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.name").isEqualTo("FMCRT pickup")
            .jsonPath("$.type").isEqualTo("PICKUP")
            .jsonPath("$.config.settings.address").isEqualTo("Shop")
            .jsonPath("$.active").isEqualTo(false)
            .jsonPath("$.automated").isEqualTo(true);
        admin().get().uri(METHODS).exchange()
            .expectBody().jsonPath("$[*].name").value(hasItem("FMCRT pickup"));

        // Delete answers 204, and a read of the same id then answers 404.
        admin().delete().uri(METHODS + "/{id}", id).exchange().expectStatus().isNoContent();
        admin().get().uri(METHODS + "/{id}", id).exchange().expectStatus().isNotFound();
    }

    @Test
    void refusesADuplicateNameAndUnknownIds() {
        fixtures.post("/fulfillment-methods", Map.of("name", "FMCRT unique", "type", "SHIPPING"));
        // " FMCRT unique" with a leading space still collides with the name created just above,
        // and the 400 leaves the first method's type as SHIPPING.
        admin().post().uri(METHODS).bodyValue(Map.of("name", " FMCRT unique", "type", "PICKUP"))
            .exchange().expectStatus().isBadRequest();
        admin().get().uri(METHODS).exchange()
            .expectBody().jsonPath("$[?(@.name == 'FMCRT unique')].type").isEqualTo("SHIPPING");
        // 999_999 is used as an id that has no row, so update and delete both answer 404.
        admin().put().uri(METHODS + "/{id}", 999_999)
            .bodyValue(Map.of("name", "FMCRT missing", "type", "SHIPPING"))
            .exchange().expectStatus().isNotFound();
        admin().delete().uri(METHODS + "/{id}", 999_999).exchange().expectStatus().isNotFound();
    }
}
