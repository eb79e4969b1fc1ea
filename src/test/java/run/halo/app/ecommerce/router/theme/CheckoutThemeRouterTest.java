/*
 * Drives the storefront checkout over HTTP as the signed-in customer. A prepare post stores a
 * checkout context and redirects to a page reached with the SESSION cookie. The page renders
 * totals, addresses and payment methods, and the submit route is expected to refuse the order. The
 * second test reaches the order-creation steps by calling the checkout and order services
 * directly, and checks that the new address is saved, stock is reserved and the cart item is
 * removed. Both tests build their products, shipping and customers through the shared fixtures
 * before any request.
 */
package run.halo.app.ecommerce.router.theme;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.web.reactive.function.BodyInserters.fromFormData;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CartService;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.OrderService;

class CheckoutThemeRouterTest extends IntegrationTest {

    @Autowired
    private CartService cartService;

    @Autowired
    private CheckoutService checkoutService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private CartItemRepository cartItemRepository;

    @Autowired
    private ProductVariantRepository productVariantRepository;

    @Autowired
    private UserAddressRepository userAddressRepository;

    @Test
    void preparesAndRendersTheCheckoutAndRefusesSubmitWithoutLicence() {
        var variantId = fixtures.physicalVariant("CheckoutThemeRouterTest", "20.00", 5);
        // Creates a shipping profile that holds the variant, with one zone and one Express rate
        // priced 7. The generated rate id read from the response is what the prepare form selects.
        var profile = fixtures.post("/shipping-profiles", Map.of("name", "CheckoutThemeRouterTest",
            "productVariantIds", List.of(variantId),
            "shippingZones", List.of(Map.of("name", "North", "provinceCodes", List.of("11"),
                "shippingRates", List.of(Map.of("name", "Express", "price", 7,
                    "criteriaType", "PRICE"))))));
        var rateId = JsonPath.parse(profile).read("$.shippingZones[0].shippingRates[0].id");
        // Called only so that a bank transfer method exists, which the rendered page must then
        // list; the returned id is not needed.
        fixtures.bankTransferMethodId();
        var customerId = fixtures.customerId("customer");
        var addressId = fixtures.addressId(customerId);
        var cartItemId = cartService.createCartItem(customerId,
            new CartItemCreateRequest(variantId, 2)).block().id();

        // With source BUY_NOW the request must name variant items, so sending none is rejected
        // with 400 and this message.
        customer().post().uri("/shop/checkout/prepare")
            .body(fromFormData("source", "BUY_NOW"))
            .exchange()
            .expectStatus().isBadRequest()
            .expectBody(String.class).value(body -> assertThat(body)
                .contains("Product variant items can not be empty when source is BUY_NOW"));
        // The CART form binds indexed items fields. A valid prepare answers 302 with the checkout
        // page in Location and sets a SESSION cookie, and the later requests must send that cookie
        // back to reach the same context.
        var prepared = customer().post().uri("/shop/checkout/prepare")
            .body(fromFormData("source", "CART")
                .with("items[0].cartItemId", cartItemId.toString())
                .with("items[0].quantity", "2")
                .with("items[0].selectedShippingRateId", rateId.toString()))
            .exchange()
            .expectStatus().isFound()
            .returnResult(Void.class);
        var page = prepared.getResponseHeaders().getLocation().toString();
        var session = prepared.getResponseCookies().getFirst("SESSION").getValue();
        var html = customer().get().uri(page).cookie("SESSION", session).exchange()
            .expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
        // Two units at 20.00 give 40.00, the Express rate adds 7.00, and the total is 47.00. The
        // fixture address must appear as a selectable option value.
        assertThat(html).contains("<td>40.00</td>", "Shipping: <span>7.00</span>",
            "Total: <span>47.00</span>", "value=\"" + addressId + "\"", "Bank transfer");

        // Submit is answered with 400. The cart item still existing and the stock still at 5 show
        // that no order was placed and nothing was reserved.
        customer().post().uri(page + "/submit").cookie("SESSION", session)
            .body(fromFormData("selectedAddressId", addressId.toString()))
            .exchange()
            .expectStatus().isBadRequest();
        assertThat(cartItemRepository.findById(cartItemId).block()).isNotNull();
        assertThat(productVariantRepository.findById(variantId).block().getStock()).isEqualTo(5);

        // The success page renders without any session cookie.
        customer().get().uri("/shop/checkout/success").exchange()
            .expectStatus().isOk()
            .expectBody(String.class)
            .value(body -> assertThat(body).contains("order has been placed"));
    }

    @Test
    void behindTheLicenceCheckSubmitOrdersReservesStockAndEmptiesTheCart() {
        var variantId = fixtures.physicalVariant("CheckoutThemeRouterTest-order", "10.00", 5);
        var customerId = fixtures.customerId("customer");
        var cartItemId = cartService.createCartItem(customerId,
            new CartItemCreateRequest(variantId, 2)).block().id();
        // Builds, for the same cart item and quantity 2, the context that the prepare route would
        // keep in the session.
        var context = checkoutService.createContext(customerId, new PrepareCheckoutRequest(
            CheckoutSource.CART, null, List.of(new CheckoutItemPayload(cartItemId, null, 2, null))))
            .block();
        // The sales channel is set on the context by hand before the order is created.
        context.setSalesChannelId(fixtures.salesChannelId());

        // what submit does with the new address form
        new CheckoutSubmitRequest(null, null, null, new UserAddressUpsertRequest("Wu", "Wang",
            "13700000000", "11", "1101", "110102", "CheckoutThemeRouterTest Rd", "100000", false),
            true).apply(context);
        // Creating the order reserves stock: 5 minus 2 leaves 3, as asserted below.
        var order = orderService.createOrder(customerId, context).block().order();
        // A bare mock POST exchange is enough for the clean-up call, and once it has run the cart
        // item is gone.
        checkoutService.cleanUpContext(
            MockServerWebExchange.from(MockServerHttpRequest.post("/")), context).block();

        // The new address is both copied onto the order as its shipping address and stored among
        // the customer's own addresses.
        assertThat(order.shippingAddress().getStreetAddress())
            .isEqualTo("CheckoutThemeRouterTest Rd");
        assertThat(userAddressRepository.findAllByCustomerIdOrderByUpdatedAtDesc(customerId)
            .map(UserAddress::getStreetAddress).collectList().block())
            .contains("CheckoutThemeRouterTest Rd");
        assertThat(productVariantRepository.findById(variantId).block().getStock()).isEqualTo(3);
        assertThat(cartItemRepository.findById(cartItemId).block()).isNull();
    }
}
