/*
 * Checks the shipping fee that CheckoutService computes for a buy-now checkout of one unit. A
 * variant linked to its own shipping profile is charged the chosen rate of that profile. A variant
 * with no profile of its own is charged a rate of the default profile. A rate from a profile other
 * than the variant's gives a fee of zero. Each profile here is created through the HTTP fixtures
 * with one zone for province code 11 and one flat PRICE rate.
 */
package run.halo.app.ecommerce.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jayway.jsonpath.JsonPath;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.ShippingProfileService;

class ShippingServiceImplTest extends IntegrationTest {

    @Autowired
    private CheckoutService checkoutService;

    @Autowired
    private ShippingProfileService shippingProfileService;

    /** A profile for the variants with one rate at the price; returns the rate. */
    private Long rate(String price, Long... variantIds) {
        var profile = fixtures.post("/shipping-profiles", Map.of("name", "ShippingServiceImplTest",
            "productVariantIds", List.of(variantIds),
            "shippingZones", List.of(Map.of("name", "All", "provinceCodes", List.of("11"),
                "shippingRates", List.of(Map.of("name", "Flat", "price", new BigDecimal(price),
                    "criteriaType", "PRICE"))))));
        // Reads the id of the profile's only rate from the JSON response, so a checkout item can
        // select it.
        return JsonPath.parse(profile).read("$.shippingZones[0].shippingRates[0].id", Long.class);
    }

    private BigDecimal shippingFee(Long variantId, Long rateId) {
        // A BUY_NOW request holds a single item: quantity 1 of the variant, with the given rate
        // selected.
        var request = new PrepareCheckoutRequest(CheckoutSource.BUY_NOW, null,
            List.of(new CheckoutItemPayload(null, variantId, 1, rateId)));
        // Blocks on the created checkout context and reads the fee from its calculated result.
        return checkoutService.createContext(null, request).block()
            .getCalculateResult().getShippingFeeAmount();
    }

    @Test
    void chargesTheSelectedRateOfTheVariantsOwnOrTheDefaultProfile() {
        // A default profile is made first if none exists, so the profile created for the linked
        // variant is never the default one.
        if (shippingProfileService.getDefaultProfile().blockOptional().isEmpty()) {
            rate("4.00"); // the first profile made is the default one
        }
        var linked = fixtures.physicalVariant("ShippingServiceImplTest-linked", "10.00", 5);
        var unlinked = fixtures.physicalVariant("ShippingServiceImplTest-unlinked", "10.00", 5);
        var ownRate = rate("6.00", linked);
        assertThat(shippingFee(linked, ownRate)).isEqualByComparingTo("6.00");

        // The default profile may come from another test or from the call above, so its first
        // rate, over all zones, is read rather than assumed.
        var defaultRate = shippingProfileService.getDefaultProfile().block().shippingZones()
            .stream()
            .flatMap(zone -> zone.shippingRates().stream())
            .findFirst();
        // assumeTrue skips the rest of the test, rather than failing it, when the default profile
        // has no rate to select.
        assumeTrue(defaultRate.isPresent(), "the default profile has a rate");
        assertThat(shippingFee(unlinked, defaultRate.get().id()))
            .isEqualByComparingTo(defaultRate.get().price());
        // a rate outside the variant's own profile is not charged
        assertThat(shippingFee(linked, defaultRate.get().id())).isEqualByComparingTo("0");
    }
}
