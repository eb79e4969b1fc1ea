/*
 * Integration tests for the console sales-channel API. The first test updates and reads the
 * fixtures' MALL_PC channel and lists the channels. It then saves a second channel straight
 * through the repository, binds a payment method to it and deletes it, after which the channel
 * answers 404 and its bindings come back as []. The second test places an order through the
 * fixtures, then checks that a second MALL_PC channel and deleting the fixture channel are
 * refused, that the channel and its bindings remain, and that an unknown id answers 404.
 */
package run.halo.app.ecommerce.router.console;

import static org.hamcrest.Matchers.hasItem;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;

class SalesChannelConsoleRouterTest extends IntegrationTest {

    private static final String CHANNELS = CONSOLE + "/sales-channels";

    @Autowired
    private SalesChannelRepository salesChannelRepository;

    @Test
    void setsUpTheDefaultChannelAndGetsListsUpdatesAndDeletesChannels() {
        // created through POST /sales-channels on first use
        var id = fixtures.salesChannelId();
        // The stored name is read back so that the PUT sends it unchanged.
        var name = salesChannelRepository.findById(id).block().getName();
        admin().put().uri(CHANNELS + "/{id}", id)
            .bodyValue(Map.of("code", "MALL_PC", "name", name,
                "description", "SalesChannelConsoleRouterTest", "enabled", true))
            .exchange().expectStatus().isOk();
        admin().get().uri(CHANNELS + "/{id}", id).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.code").isEqualTo("MALL_PC")
            .jsonPath("$.description").isEqualTo("SalesChannelConsoleRouterTest");
        admin().get().uri(CHANNELS).exchange()
            .expectBody().jsonPath("$[*].id").value(hasItem(id.intValue()));

        // MALL_PC is the only code, so the channel to delete is stored directly
        var other = salesChannelRepository.save(SalesChannel.builder()
            .name("SalesChannelConsoleRouterTest").isEnabled(false).build()).block().getId();
        // A binding is added so the deletion has one to clear.
        admin().put().uri(CHANNELS + "/{id}/payment-methods", other)
            .bodyValue(Map.of("paymentMethodIds", List.of(fixtures.bankTransferMethodId())))
            .exchange().expectStatus().isNoContent();
        admin().delete().uri(CHANNELS + "/{id}", other).exchange().expectStatus().isNoContent();
        admin().get().uri(CHANNELS + "/{id}", other).exchange().expectStatus().isNotFound();
        admin().get().uri(CHANNELS + "/{id}/payment-methods", other).exchange()
            .expectBody().json("[]");
    }

    @Test
    void refusesASecondDefaultChannelAndDeletingAChannelWithOrders() {
        var id = fixtures.salesChannelId();
        var methodId = fixtures.bankTransferMethodId();
        fixtures.order(fixtures.customerId("customer"),
            fixtures.physicalVariant("sccrt-ordered", "10.00", 5), 1);

        admin().post().uri(CHANNELS)
            .bodyValue(Map.of("code", "MALL_PC", "name", "Second"))
            .exchange().expectStatus().isBadRequest();
        // Refused with 400, and the next two requests show the channel and its bound bank-transfer
        // method are still there.
        admin().delete().uri(CHANNELS + "/{id}", id).exchange().expectStatus().isBadRequest();
        admin().get().uri(CHANNELS + "/{id}", id).exchange().expectStatus().isOk();
        admin().get().uri(CHANNELS + "/{id}/payment-methods", id).exchange()
            .expectBody().jsonPath("$[*].id").value(hasItem(methodId.intValue()));
        // An id that names no channel answers 404.
        admin().get().uri(CHANNELS + "/{id}", 999_999).exchange().expectStatus().isNotFound();
    }
}
