/*
 * Integration test for the console shipping-profile API and for the service that the storefront's
 * fee calculation reads. It first makes sure a default profile exists, so the profile it creates
 * with two physical variants and one zone is not the default. It then updates that profile to one
 * variant and a new zone, lists it, reads it through ShippingProfileService and deletes it.
 * Afterwards the repositories show that the profile's zones are gone and its variant no longer
 * points at it.
 */
package run.halo.app.ecommerce.router.console;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static run.halo.app.ShopFixtures.id;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.ShippingZoneRepository;
import run.halo.app.ecommerce.service.ShippingProfileService;

class ShippingProfileConsoleRouterTest extends IntegrationTest {

    private static final String PROFILES = CONSOLE + "/shipping-profiles";

    @Autowired
    private ShippingProfileService shippingProfileService;

    @Autowired
    private ShippingZoneRepository shippingZoneRepository;

    @Autowired
    private ProductVariantRepository productVariantRepository;

    @Test
    void createsGetsUpdatesListsServesAndDeletesAProfileWithZonesRatesAndVariants() {
        ensureDefaultProfile(); // so that the profile deleted below is not the default one
        var first = fixtures.physicalVariant("shipping-profile-1", "10.00", 5);
        var second = fixtures.physicalVariant("shipping-profile-2", "10.00", 5);
        // A default already exists, so this new profile reports isDefault false.
        var created = fixtures.post("/shipping-profiles", Map.of("name", "Standard",
            "productVariantIds", List.of(first, second),
            "shippingZones", List.of(zone("North", "11", "12"))));
        var id = id(created);
        assertThat(created.get("isDefault")).isEqualTo(false);
        // Each zone from zone carries one rate of 8, hence the 8.0 price.
        admin().get().uri(PROFILES + "/{id}", id).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.productVariantIds").value(contains(first.intValue(), second.intValue()))
            .jsonPath("$.shippingZones[0].provinceCodes").value(contains("11", "12"))
            .jsonPath("$.shippingZones[0].shippingRates[0].price").isEqualTo(8.0);

        // The update names only the second variant and replaces the zone North (11, 12) with South
        // (44).
        admin().put().uri(PROFILES + "/{id}", id).bodyValue(Map.of("name", "Standard 2",
                "productVariantIds", List.of(second),
                "shippingZones", List.of(zone("South", "44"))))
            .exchange().expectStatus().isOk();
        admin().get().uri(PROFILES + "/{id}", id).exchange()
            .expectBody()
            .jsonPath("$.name").isEqualTo("Standard 2")
            .jsonPath("$.productVariantIds").value(contains(second.intValue()))
            .jsonPath("$.shippingZones[*].name").value(contains("South"));
        // After this listing, listBy is given the id together with 999_999. It yields only this
        // profile, and its rate is compared by value with 8.
        admin().get().uri(PROFILES).exchange()
            .expectBody().jsonPath("$[*].id").value(hasItem(id.intValue()));
        // as the storefront's shipping fee calculation reads them
        assertThat(shippingProfileService.listBy(List.of(id, 999_999L)).collectList().block())
            .singleElement().satisfies(profile -> assertThat(
                profile.shippingZones().getFirst().shippingRates().getFirst().price())
            .isEqualByComparingTo("8"));
        // The default profile made by ensureDefaultProfile, or one that existed before, is loaded
        // with its zones.
        assertThat(shippingProfileService.getDefaultProfile().block().shippingZones()).isNotNull();

        admin().delete().uri(PROFILES + "/{id}", id).exchange().expectStatus().isNoContent();
        admin().get().uri(PROFILES + "/{id}", id).exchange().expectStatus().isNotFound();
        // The profile's zones are deleted along with it.
        assertThat(shippingZoneRepository.findAllByShippingProfileId(id).collectList().block())
            .isEmpty();
        // The variant still tied to the profile when it was deleted has its shippingProfileId
        // cleared.
        assertThat(productVariantRepository.findById(second).block().getShippingProfileId())
            .isNull();
    }

    /** The first profile made is the shop's default one: made here, with a rate, if none. */
    private void ensureDefaultProfile() {
        // block() gives null when no default profile is emitted, and only then is one created.
        if (shippingProfileService.getDefaultProfile().block() == null) {
            fixtures.post("/shipping-profiles",
                Map.of("name", "Default", "shippingZones", List.of(zone("All", "11"))));
        }
    }

    /**
     * Every zone built here carries a single rate named Flat at price 8 with criteria PRICE, over
     * the given province codes.
     */
    private static Map<String, Object> zone(String name, String... provinceCodes) {
        return Map.of("name", name, "provinceCodes", List.of(provinceCodes),
            "shippingRates", List.of(Map.of("name", "Flat", "price", 8, "criteriaType", "PRICE")));
    }
}
