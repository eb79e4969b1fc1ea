/*
 * Runs the persistence layer against a real external database in its own Spring context on a
 * random port. The first test saves entities with JSON-typed fields and Instant columns, reads
 * each back by id and compares them. It then builds a payment method and a full order through
 * ShopFixtures and marks the order paid. The second test updates the first of two rows and checks
 * that variant and cart queries still return ids in ascending order. The static license manager is
 * captured before the tests and restored after them, because starting this context replaces it.
 */
package run.halo.app.ecommerce.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import java.time.Instant;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentItem.DeliveryPayload;
import run.halo.app.ecommerce.entity.FulfillmentItem.LicensePayload;
import run.halo.app.ecommerce.entity.FulfillmentMethod;
import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;
import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.Product.SpecDefinition;
import run.halo.app.ecommerce.entity.Product.SpecDefinitionValue;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.SpecValue;
import run.halo.app.ecommerce.entity.ShippingProfile;
import run.halo.app.ecommerce.entity.ShippingZone;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentMethodRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.ShippingProfileRepository;
import run.halo.app.ecommerce.repository.ShippingZoneRepository;
import run.halo.app.license.LicenseManager;
import run.halo.app.license.Licenses;

/**
 * The application started on a database other than H2 (subclasses: its profile, and its URL from
 * the environment variable .ci/run sets), with the converters R2dbcConfiguration picks for it:
 * every JSON-typed field and Instant columns written and read back through the repositories, an
 * order created by OrderService.createOrder, and the variants and cart items kept in id order as on
 * H2. Its own port, beside the H2 context.
 */
@TestPropertySource(properties = "server.port=0")
abstract class DatabaseTest extends IntegrationTest {

    /**
     * Fixed instant with six fractional digits; comparing it for equality after a round trip shows
     * the column keeps microseconds and adds no zone shift.
     */
    private static final Instant AT = Instant.parse("2025-03-30T01:30:00.123456Z");

    private static LicenseManager sharedContextLicenseManager;

    /**
     * These are this context's repositories, so every read and write here goes to the external
     * database, not H2.
     */
    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private ProductVariantRepository productVariantRepository;

    @Autowired
    private ShippingProfileRepository shippingProfileRepository;

    @Autowired
    private ShippingZoneRepository shippingZoneRepository;

    @Autowired
    private FulfillmentMethodRepository fulfillmentMethodRepository;

    @Autowired
    private FulfillmentItemRepository fulfillmentItemRepository;

    @Autowired
    private PaymentMethodRepository paymentMethodRepository;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private OrderItemRepository orderItemRepository;

    @Autowired
    private CartItemRepository cartItemRepository;

    /**
     * This context's DefaultLicenseManager takes the static {@link Licenses} holder at start; the
     * shared H2 context's tests (ActivationTest) read it afterwards.
     */
    @BeforeAll
    static void keepLicenseManager() {
        // Read once per class, and put back unchanged after the last test.
        sharedContextLicenseManager = Licenses.getLicenseManager();
    }

    @AfterAll
    static void restoreLicenseManager() {
        // Without this, tests on the shared H2 context that run later would read the manager this
        // context set, not their own.
        Licenses.setLicenseManager(sharedContextLicenseManager);
    }

    /**
     * Covers each kind of JSON-typed column: a list of records, a list of strings, a map-backed
     * config and a nested payload with instants, a Period and a map. Each value is compared after
     * a fresh findById.
     */
    @Test
    void jsonFieldsAndInstantsAreReadBackAndAnOrderIsCreated() {
        // unique per run: a developer's database may keep the rows of earlier runs
        var name = getClass().getSimpleName() + "-" + System.nanoTime();

        // One spec with one value; it is compared with equals after reading, so it must serialise
        // and deserialise to an equal value.
        var specs = List.of(new SpecDefinition("color", "Color", true,
            List.of(new SpecDefinitionValue("red", "Red"))));
        var product = productRepository.save(Product.builder().handle(name).title(name)
            .specDefinition(specs).build()).block();
        // Read back by id rather than taken from the saved object, which would still hold the
        // in-memory list.
        var readProduct = productRepository.findById(product.getId()).block();
        assertThat(readProduct.getSpecDefinition()).isEqualTo(specs);

        var specValues = List.of(new SpecValue("color", "Color", "Red"));
        // createdAt is set explicitly to AT, so the value read back can be compared exactly,
        // microseconds included.
        var variant = productVariantRepository.save(ProductVariant.builder()
            .productId(product.getId()).specValues(specValues).createdAt(AT).build()).block();
        var readVariant = productVariantRepository.findById(variant.getId()).block();
        assertThat(readVariant.getSpecValues()).isEqualTo(specValues);
        assertThat(readVariant.getCreatedAt()).isEqualTo(AT);

        // A zone needs a profile id; its provinceCodes field is a list of strings stored as JSON.
        var profile = shippingProfileRepository.save(ShippingProfile.builder().name(name)
            .build()).block();
        var zone = shippingZoneRepository.save(ShippingZone.builder()
            .shippingProfileId(profile.getId()).name(name).provinceCodes(List.of("11", "31"))
            .build()).block();
        // containsExactly also checks order: "11" must come back before "31".
        assertThat(shippingZoneRepository.findById(zone.getId()).block().getProvinceCodes())
            .containsExactly("11", "31");

        // A config with a string value and a number value, compared whole after reading back.
        var methodConfig = new FulfillmentMethodConfig(Map.of("carrier", "SF", "days", 3));
        var method = fulfillmentMethodRepository.save(FulfillmentMethod.builder().name(name)
            .type(FulfillmentType.SHIPPING).config(methodConfig).build()).block();
        assertThat(fulfillmentMethodRepository.findById(method.getId()).block().getConfig())
            .isEqualTo(methodConfig);

        // One license whose validity runs from AT to 365 days after AT, with a seven-day Period
        // and a map, plus two empty lists; the whole payload must come back equal.
        var payload = new DeliveryPayload(List.of(new LicensePayload("l1", "subject", "issuer",
            AT, AT, AT.plus(365, ChronoUnit.DAYS), Period.ofDays(7), "PRO", Map.of("k", "v"))),
            List.of(), List.of());
        var item = fulfillmentItemRepository.save(FulfillmentItem.builder().fulfillmentId(0L)
            .orderItemId(0L).quantity(1).deliveryPayload(payload).build()).block();
        assertThat(fulfillmentItemRepository.findById(item.getId()).block().getDeliveryPayload())
            .isEqualTo(payload);

        // a payment method and an order as the console and createOrder write them
        var paymentMethodId = fixtures.bankTransferMethodId();
        // The settings were written by the console route, and the bank name ShopFixtures sent must
        // be read back from this database.
        assertThat(paymentMethodRepository.findById(paymentMethodId).block().getConfig()
            .getSettings()).containsEntry("bankName", "Test Bank");

        // Price 25.00 with stock 10, so the order of 2 below is within stock.
        var variantId = fixtures.physicalVariant(name + "-order", "25.00", 10);
        var customerId = fixtures.customerId("customer");
        // The order is made through the services; only its code is kept, and the row is reloaded
        // by that code from this database.
        var orderCode = fixtures.order(customerId, variantId, 2).order().orderCode();
        var order = orderRepository.findByOrderCode(orderCode).block();
        // The shipping address is a structured field on the order, so the province code and street
        // saved by ShopFixtures.addressId must come back intact.
        assertThat(order.getShippingAddress().getProvinceCode()).isEqualTo("11");
        assertThat(order.getShippingAddress().getStreetAddress()).isEqualTo("1 Chang'an Ave");
        // set by the database's default: its clock read in the JVM's zone
        assertThat(order.getCreatedAt()).isCloseTo(Instant.now(), within(1, ChronoUnit.MINUTES));
        // One line was ordered, so there is exactly one item, and its variant snapshot must name
        // the ordered variant.
        var items = orderItemRepository.findAllByOrderId(order.getId()).collectList().block();
        assertThat(items).singleElement()
            .satisfies(i -> assertThat(i.getProductVariantSnapshot().getProductVariantId())
                .isEqualTo(variantId));

        // Must report 1 for this single unpaid order, and paidAt must then read back as exactly
        // AT.
        assertThat(orderRepository.tryToMarkOrderAsPaid(order.getId(), AT).block()).isEqualTo(1);
        assertThat(orderRepository.findById(order.getId()).block().getPaidAt()).isEqualTo(AT);
    }

    /**
     * Two rows are saved and the first is updated after the second exists. Both queries must still
     * return the rows first then second, by id, as H2 does.
     */
    @Test
    void variantsAndCartItemsStayInIdOrderAfterAnUpdate() {
        var product = productRepository.save(Product.builder()
            .handle(getClass().getSimpleName() + "-order-" + System.nanoTime()).build()).block();
        var first = productVariantRepository.save(ProductVariant.builder()
            .productId(product.getId()).stock(1).build()).block();
        var second = productVariantRepository.save(ProductVariant.builder()
            .productId(product.getId()).stock(1).build()).block();
        // Rewriting the first row after the second was inserted is the case being tested.
        first.setStock(2);
        productVariantRepository.save(first).block();
        assertThat(productVariantRepository.findByProductIdIn(List.of(product.getId()))
            .map(ProductVariant::getId).collectList().block())
            .containsExactly(first.getId(), second.getId());

        // The negated product id gives a customer id that no other row in this run shares, e.g.
        // product 42 gives -42, so the cart query returns only these two items.
        var customerId = -product.getId();
        var firstItem = cartItemRepository.save(CartItem.builder().customerId(customerId)
            .productVariantId(first.getId()).quantity(1).build()).block();
        var secondItem = cartItemRepository.save(CartItem.builder().customerId(customerId)
            .productVariantId(second.getId()).quantity(1).build()).block();
        // Same pattern as the variants: update the first item after the second exists.
        firstItem.setQuantity(2);
        cartItemRepository.save(firstItem).block();
        assertThat(cartItemRepository.findByCustomerId(customerId).map(CartItem::getId)
            .collectList().block())
            .containsExactly(firstItem.getId(), secondItem.getId());
    }
}
