/*
 * Integration tests for the theme cart page. A signed-in customer posts form data to add a variant
 * and is redirected to /shop/cart, whose HTML then shows the merged line. An anonymous request and
 * a variant id that does not exist are refused.
 */
package run.halo.app.ecommerce.router.theme;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.web.reactive.function.BodyInserters.fromFormData;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;

class CartThemeRouterTest extends IntegrationTest {

    @Test
    void addsAndIncreasesLinesAndRendersTheCart() {
        var variantId = fixtures.physicalVariant("CartThemeRouterTest", "9.90", 10).toString();
        // Adding the same variant with 1 and then 2 gives one line of quantity 3, which is what
        // the pattern below matches.
        for (var quantity : new String[] {"1", "2"}) {
            customer().post().uri("/shop/cart")
                .body(fromFormData("productVariantId", variantId).with("quantity", quantity))
                .exchange()
                .expectStatus().isFound()
                .expectHeader().location("/shop/cart");
        }
        var html = customer().get().uri("/shop/cart").exchange()
            .expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
        // \s* lets any whitespace sit between the name, price and quantity cells.
        assertThat(html).containsPattern(
            "<td>Product CartThemeRouterTest</td>\\s*<td>9.90</td>\\s*<td>3</td>");
    }

    @Test
    void refusesStrangersAndBadLines() {
        // The plain webClient carries no sign-in, so the cart answers 401.
        webClient.get().uri("/shop/cart").exchange()
            .expectStatus().isUnauthorized();
        // The variant id 987654321 names no variant here, so the line is refused with 400.
        customer().post().uri("/shop/cart")
            .body(fromFormData("productVariantId", "987654321").with("quantity", "1"))
            .exchange()
            .expectStatus().isBadRequest();
    }
}
