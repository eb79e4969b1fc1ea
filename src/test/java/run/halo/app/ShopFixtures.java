/*
 * Builds test data the way the shop itself would. Catalog and payment setup go through the console
 * HTTP routes as the admin, while customers, addresses and orders go through the services those
 * routes call, blocking on each reactive result. salesChannelId and bankTransferMethodId look for
 * an existing record before creating one, so repeated calls against one database reuse the same
 * channel and method. order relies on this: it saves an address, builds a checkout context, fills
 * in the channel and the address, and only then creates the order.
 */
package run.halo.app;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestComponent;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.UserAddressService;

/**
 * Sets up a shop as an admin and a customer would: through the console routes and the services the
 * routers call. Orders are created by {@link OrderService#createOrder}, behind the licence check of
 * checkout submit.
 */
@TestComponent
public class ShopFixtures {

    /**
     * Same prefix the tests use, so a fixture path such as "/products" reaches the same console
     * route.
     */
    private static final String CONSOLE = IntegrationTest.CONSOLE;

    /**
     * Type token that lets WebTestClient decode a body as a Map of JSON fields; erasure would
     * otherwise drop the generic types of Map<String, Object>.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> JSON =
        new ParameterizedTypeReference<>() {};

    // lazy: the client is bound to the server's port, known once the server has started
    @Lazy
    @Autowired
    private WebTestClient webClient;

    /**
     * Repositories and services used without HTTP, for the lookups and for the customer, address,
     * checkout and order steps.
     */
    @Autowired
    private SalesChannelRepository salesChannelRepository;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private UserAddressService userAddressService;

    @Autowired
    private CheckoutService checkoutService;

    @Autowired
    private OrderService orderService;

    private WebTestClient admin() {
        // Basic auth with the username as password, the same credentials
        // IntegrationTest.signedInAs sends; mutate builds a new client, so the shared lazy client
        // gains no default headers.
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    /**
     * Posts the body as the admin to CONSOLE plus uri, fails the test on any non-2xx status, and
     * returns the decoded JSON object.
     */
    public Map<String, Object> post(String uri, Object body) {
        return admin().post().uri(CONSOLE + uri).bodyValue(body).exchange()
            .expectStatus().is2xxSuccessful()
            .expectBody(JSON).returnResult().getResponseBody();
    }

    /** The default sales channel MALL_PC, created through the console on first use. */
    public synchronized Long salesChannelId() {
        // Reads the repository first, so a second call, or a database that already holds MALL_PC,
        // returns the existing id instead of creating a duplicate; synchronized keeps two callers
        // from both finding nothing and both creating one.
        var channel = salesChannelRepository.findByCode(SalesChannel.SalesChannelCode.MALL_PC)
            .block();
        if (channel != null) {
            return channel.getId();
        }
        // Only reached when no MALL_PC row exists; the id comes from the JSON the console route
        // returns.
        return id(post("/sales-channels",
            Map.of("code", "MALL_PC", "name", "PC mall", "enabled", true)));
    }

    /** A published physical product with one published variant; returns the variant id. */
    public Long physicalVariant(String handle, String price, int stock) {
        // One request creates the product together with its variant list. The price is built from
        // the string, e.g. "25.00", as an exact BigDecimal, so no binary-float rounding reaches
        // the JSON.
        var product = post("/products", Map.of(
            "handle", handle,
            "title", "Product " + handle,
            "productType", "PHYSICAL",
            "status", "PUBLISHED",
            "productVariants", List.of(Map.of(
                "price", new BigDecimal(price),
                "trackInventory", true,
                "stock", stock,
                "shippingRequired", true,
                "status", "PUBLISHED"))));
        // The response echoes productVariants as a list of JSON maps; the cast is unchecked
        // because the decoded JSON carries no element types.
        @SuppressWarnings("unchecked")
        var variants = (List<Map<String, Object>>) product.get("productVariants");
        // Only one variant was sent, so the first element holds the new variant's id.
        return id(variants.getFirst());
    }

    /** A bank transfer payment method bound to the default channel; returns its id. */
    public synchronized Long bankTransferMethodId() {
        // The channel must exist first, because both the bound-method lookup and the binding below
        // need its id.
        var channelId = salesChannelId();
        // Lists the methods already bound to the channel; if any is bound, the first one is
        // returned and nothing is created.
        var bound = admin().get().uri(CONSOLE + "/sales-channels/{id}/payment-methods", channelId)
            .exchange().expectStatus().isOk()
            .expectBodyList(JSON).returnResult().getResponseBody();
        if (!bound.isEmpty()) {
            return id(bound.getFirst());
        }
        // Otherwise a BANK_TRANSFER method for the PC_WEB scene is created; its settings are what
        // DatabaseTest reads back, such as bankName "Test Bank".
        var methodId = id(post("/payment-methods", Map.of(
            "provider", "BANK_TRANSFER",
            "scene", "PC_WEB",
            "name", "Bank transfer",
            "enabled", true,
            "config", Map.of("bankName", "Test Bank", "accountName", "Shop",
                "accountNumber", "6222000011112222", "instructions", "Pay within 30 minutes"))));
        // Binds the new method to the channel by sending its id list. Later calls then find it
        // through the lookup above and skip creation.
        admin().put().uri(CONSOLE + "/sales-channels/{id}/payment-methods", channelId)
            .bodyValue(Map.of("paymentMethodIds", List.of(methodId)))
            .exchange().expectStatus().is2xxSuccessful();
        return methodId;
    }

    public Long customerId(String username) {
        // Blocks on CustomerService for the customer that belongs to this username and returns
        // that customer's id.
        return customerService.ensureCustomerByUserId(username).block().getId();
    }

    /** A saved address in Beijing, Dongcheng. */
    public Long addressId(Long customerId) {
        // Each call saves a new address. Province code "11" here is the value DatabaseTest later
        // reads from the order's shipping address, as is the street "1 Chang'an Ave".
        return userAddressService.create(new UserAddressUpsertRequest("San", "Zhang",
            "13800000000", "11", "1101", "110101", "1 Chang'an Ave", "100000", true), customerId)
            .block().getId();
    }

    /** Buys the variant now, as checkout submit does behind the licence check. */
    public OrderCreateResponse order(Long customerId, Long variantId, int quantity) {
        // A new address is saved for every order rather than reusing an earlier one.
        var addressId = addressId(customerId);
        // A BUY_NOW checkout with a single line: the variant id and quantity sit in the middle of
        // the item payload, with null in its first and last positions.
        var request = new PrepareCheckoutRequest(CheckoutSource.BUY_NOW, addressId,
            List.of(new CheckoutItemPayload(null, variantId, quantity, null)));
        // createContext builds the checkout from the request. The sales channel and selected
        // address are then set on the context by hand before the order is created from it.
        var context = checkoutService.createContext(customerId, request).block();
        context.setSalesChannelId(salesChannelId());
        context.setSelectedAddressId(addressId);
        // The returned response wraps the created order; tests take its orderCode and reload the
        // row by that code.
        return orderService.createOrder(customerId, context).block();
    }

    /**
     * Jackson decodes small JSON numbers as Integer and larger ones as Long, so the value is cast
     * to Number before longValue; if the id is missing, this throws a NullPointerException.
     */
    public static Long id(Map<String, Object> json) {
        return ((Number) json.get("id")).longValue();
    }
}
