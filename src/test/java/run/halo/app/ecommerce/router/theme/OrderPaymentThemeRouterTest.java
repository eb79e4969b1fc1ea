/*
 * Checks the order payments page of the storefront. An order is placed through the fixtures, its
 * page lists the items and the payment methods, posting a method starts a bank transfer, and only
 * the customer who placed the order may use the page.
 */
package run.halo.app.ecommerce.router.theme;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.web.reactive.function.BodyInserters.fromFormData;

import org.junit.jupiter.api.Test;

import run.halo.app.IntegrationTest;

class OrderPaymentThemeRouterTest extends IntegrationTest {

    /**
     * Creates a one-unit order of a new 15.00 variant for the signed-in customer and returns the
     * path of its payments page.
     */
    private String paymentsPage(String handle) {
        var variantId = fixtures.physicalVariant(handle, "15.00", 5);
        var order = fixtures.order(fixtures.customerId("customer"), variantId, 1).order();
        return "/shop/order/" + order.orderCode() + "/payments";
    }

    @Test
    void rendersTheOrderAndStartsABankTransfer() {
        var methodId = fixtures.bankTransferMethodId().toString();
        var page = paymentsPage("OrderPaymentThemeRouterTest");
        customer().get().uri(page).exchange()
            .expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains(
                "Product OrderPaymentThemeRouterTest x 1 at 15.00", "value=\"" + methodId + "\""));
        // Posting the chosen method renders the transfer details and the payment time limit in the
        // response body.
        customer().post().uri(page).body(fromFormData("paymentMethodId", methodId)).exchange()
            .expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains(
                "6222000011112222", "Pay within 30 minutes"));
    }

    @Test
    void keepsTheOrderToItsCustomer() {
        var methodId = fixtures.bankTransferMethodId().toString();
        var page = paymentsPage("OrderPaymentThemeRouterTest-other");
        // Without sign-in the page answers 401. A signed-in user who does not own the order gets
        // 400 both when viewing the page and when posting to it.
        webClient.get().uri(page).exchange()
            .expectStatus().isUnauthorized();
        admin().get().uri(page).exchange()
            .expectStatus().isBadRequest();
        admin().post().uri(page).body(fromFormData("paymentMethodId", methodId)).exchange()
            .expectStatus().isBadRequest();
    }
}
