/*
 * Integration tests that drive the console payment-method API through the admin client. The first
 * test reads the provider catalogue, then creates, updates, reads, lists, binds and deletes a
 * QR-code method. The second test checks the refusals: a bank-transfer config holding only a bank
 * name, an unknown provider, a second QR-code method for the MINI_PROGRAM scene, blank
 * instructions, and an unknown method id in a binding. Each test saves its own sales channel and
 * binds by PUT, then reads the bindings back by GET, so it can see that deleting a method also
 * clears its binding.
 */
package run.halo.app.ecommerce.router.console;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static run.halo.app.ShopFixtures.id;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.JsonPathAssertions;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;

class PaymentMethodConsoleRouterTest extends IntegrationTest {

    private static final String METHODS = CONSOLE + "/payment-methods";

    @Autowired
    private SalesChannelRepository salesChannelRepository;

    @Test
    void describesProvidersAndCreatesUpdatesGetsListsBindsAndDeletesMethods() {
        // The provider list is checked in any order. The single-provider view below checks its
        // scenes and schema field names in exactly this order, because contains is ordered.
        admin().get().uri(CONSOLE + "/payment-providers").exchange()
            .expectBody().jsonPath("$[*].provider")
            .value(containsInAnyOrder("BANK_TRANSFER", "PAYMENT_QRCODE"));
        admin().get().uri(CONSOLE + "/payment-providers/PAYMENT_QRCODE").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.supportedScenes").value(contains("PC_WEB", "MOBILE_WEB", "MINI_PROGRAM"))
            .jsonPath("$.configFormSchema[*].name")
            .value(contains("qrcodeImageUrl", "instructions"));

        // fixtures.post returns the created body as a map, and id pulls the new method's id out of
        // it as a Long.
        var id = id(fixtures.post("/payment-methods", qrCode("Scan")));
        admin().put().uri(METHODS + "/{id}", id).bodyValue(qrCode("Scan again"))
            .exchange().expectStatus().isOk();
        admin().get().uri(METHODS + "/{id}", id).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.config.instructions").isEqualTo("Scan again");
        // JsonPath reads these small ids back as Integer, so the Long id is compared through
        // intValue().
        admin().get().uri(METHODS).exchange()
            .expectBody().jsonPath("$[*].id").value(hasItem(id.intValue()));

        var channelId = channel();
        bind(channelId, List.of(id)).expectStatus().isNoContent();
        boundIds(channelId).value(contains(id.intValue()));
        // Deleting a method that is still bound answers 204. A later GET of it answers 400, not
        // 404, and the channel's binding list comes back empty.
        admin().delete().uri(METHODS + "/{id}", id).exchange().expectStatus().isNoContent();
        admin().get().uri(METHODS + "/{id}", id).exchange().expectStatus().isBadRequest();
        boundIds(channelId).value(empty());
    }

    @Test
    void refusesRejectedSettingsASecondMethodPerSceneUnknownProvidersAndBindings() {
        // Only bankName is given in this config, and the request is refused with 400.
        admin().post().uri(METHODS).bodyValue(Map.of("provider", "BANK_TRANSFER",
                "scene", "MOBILE_WEB", "name", "Bank", "config", Map.of("bankName", "Bank")))
            .exchange().expectStatus().isBadRequest();
        admin().get().uri(CONSOLE + "/payment-providers/ALIPAY").exchange()
            .expectStatus().isNotFound();

        var id = id(fixtures.post("/payment-methods", qrCode("First")));
        // Same provider and scene as the method "First" made above, so a second one is refused.
        admin().post().uri(METHODS).bodyValue(qrCode("Second")).exchange()
            .expectStatus().isBadRequest();
        // Instructions that are an empty string are refused on update as well as on create.
        admin().put().uri(METHODS + "/{id}", id).bodyValue(qrCode("")).exchange()
            .expectStatus().isBadRequest();
        var channelId = channel();
        bind(channelId, List.of(id)).expectStatus().isNoContent();
        // Binding an id that names no method is refused. The next check shows the earlier binding
        // is still in place.
        bind(channelId, List.of(999_999L)).expectStatus().isBadRequest();
        boundIds(channelId).value(contains(id.intValue()));
        admin().delete().uri(METHODS + "/{id}", id).exchange().expectStatus().isNoContent();
    }

    /**
     * Builds the same QR-code method body each time, so only the instructions differ between
     * calls. Map.of refuses null values, so instructions must be non-null.
     */
    private static Map<String, Object> qrCode(String instructions) {
        return Map.of("provider", "PAYMENT_QRCODE", "scene", "MINI_PROGRAM", "name", "QR",
            "enabled", true,
            "config", Map.of("qrcodeImageUrl", "/qr.png", "instructions", instructions));
    }

    /** A channel of this test's own, so that MALL_PC keeps its methods. */
    private Long channel() {
        // Saves the channel straight through the reactive repository and blocks for its generated
        // id. The channel is disabled and named after this test.
        return salesChannelRepository.save(SalesChannel.builder()
            .name("PaymentMethodConsoleRouterTest").isEnabled(false).build()).block().getId();
    }

    /**
     * PUTs the given ids as paymentMethodIds and returns the response, so each caller picks the
     * status it expects.
     */
    private WebTestClient.ResponseSpec bind(Long channelId, List<Long> methodIds) {
        return admin().put().uri(CONSOLE + "/sales-channels/{id}/payment-methods", channelId)
            .bodyValue(Map.of("paymentMethodIds", methodIds)).exchange();
    }

    /**
     * Asserts 200 and returns assertions on the ids of the methods the channel lists.
     */
    private JsonPathAssertions boundIds(Long channelId) {
        return admin().get().uri(CONSOLE + "/sales-channels/{id}/payment-methods", channelId)
            .exchange().expectStatus().isOk().expectBody().jsonPath("$[*].id");
    }
}
