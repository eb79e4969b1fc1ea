/*
 * Tests the console order routes as the admin, using orders that ShopFixtures.order makes for the
 * customer user. Each order is on a newly created product, so searching by its code finds exactly
 * that order. Helpers build the states the tests need: order reloads a pending order by code, and
 * paidOrder marks it paid through the route. pendingSession saves a PENDING bank-transfer session,
 * and fulfil posts one item line with an SF Express label. Repositories are read directly to check
 * what each route changed.
 */
package run.halo.app.ecommerce.router.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.GuestCustomerRequest;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.CustomerService;

class OrderConsoleRouterTest extends IntegrationTest {

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private OrderItemRepository orderItemRepository;

    @Autowired
    private PaymentSessionRepository paymentSessionRepository;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private CustomerRepository customerRepository;

    /**
     * The search by the unique code gives one hit with the same id; the detail view adds the items
     * and the customer, whose userId is the fixture username.
     */
    @Test
    void pagesOrdersAndShowsOneWithItemsAndCustomer() {
        var order = order(2);
        admin().get().uri(CONSOLE + "/orders?keyword={code}", order.getOrderCode()).exchange()
            .expectBody()
            .jsonPath("$.totalElements").isEqualTo(1)
            .jsonPath("$.content[0].id").isEqualTo(order.getId());
        admin().get().uri(CONSOLE + "/orders/{id}", order.getId()).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.orderCode").isEqualTo(order.getOrderCode())
            .jsonPath("$.items[0].quantity").isEqualTo(2)
            .jsonPath("$.customer.userId").isEqualTo("customer");
    }

    @Test
    void showsAnOrderWhoseCustomerRecordIsGone() {
        // A guest with a random email places an order and is then deleted. The detail route must
        // still answer 200, with the order code and no customer field.
        var guestId = customerService.createGuestCustomer(new GuestCustomerRequest("Ocr",
            "Guest", "ocr-" + UUID.randomUUID() + "@example.com", null, false)).block().getId();
        var variantId = fixtures.physicalVariant("ocr-" + UUID.randomUUID(), "10.00", 10);
        var code = fixtures.order(guestId, variantId, 1).order().orderCode();
        customerRepository.deleteById(guestId).block();
        admin().get().uri(CONSOLE + "/orders/{id}",
                orderRepository.findByOrderCode(code).block().getId()).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.orderCode").isEqualTo(code)
            .jsonPath("$.customer").doesNotExist();
    }

    @Test
    void filtersOrdersByCustomerAndStatuses() {
        var order = order(1);
        // Each filter is combined with the order-code keyword, so the count is 1 when the new
        // order matches and 0 when it does not. For example, the new unpaid order matches
        // paymentStatuses=PENDING but not PAID.
        Map.of("customerId=" + order.getCustomerId(), 1,
                "customerId=" + fixtures.customerId("admin"), 0,
                "paymentStatuses=PENDING", 1, "paymentStatuses=PAID", 0,
                "fulfillmentStatuses=PENDING", 1, "fulfillmentStatuses=FULFILLED", 0,
                "refundStatuses=NONE", 1)
            .forEach((filter, count) -> admin().get()
                .uri(CONSOLE + "/orders?keyword=" + order.getOrderCode() + "&" + filter)
                .exchange().expectBody().jsonPath("$.totalElements").isEqualTo(count));
        // Long.MAX_VALUE has no order row, so the detail route answers 404.
        admin().get().uri(CONSOLE + "/orders/{id}", Long.MAX_VALUE).exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void marksPendingOrderPaidAndCancelsItsPendingSessions() {
        var order = order(1);
        var session = pendingSession(order);
        // The route answers 202. The order is then PAID, and the session saved just before, still
        // PENDING at that point, becomes CANCELLED.
        markAsPaid(order.getId()).expectStatus().isAccepted();
        assertThat(orderRepository.findById(order.getId()).block().getPaymentStatus())
            .isEqualTo(Order.OrderPaymentStatus.PAID);
        assertThat(paymentSessionRepository.findById(session.getId()).block().getStatus())
            .isEqualTo(PaymentSession.PaymentSessionStatus.CANCELLED);
    }

    @Test
    void refusesMarkingPaidOrUnknownOrdersPaid() {
        var order = paidOrder(1);
        // A second mark-as-paid on an already paid order answers 400, while an unknown id answers
        // 404.
        markAsPaid(order.getId()).expectStatus().isBadRequest();
        markAsPaid(Long.MAX_VALUE).expectStatus().isNotFound();
    }

    @Test
    void shipsItemsOfAPaidOrderWithALabel() {
        var order = paidOrder(2);
        // Both units shipped in one fulfilment come back as SHIPPED with the posted label, and the
        // order then reads FULFILLED with fulfilledQuantity 2.
        fulfil(order, itemId(order), 2).expectStatus().isOk().expectBody()
            .jsonPath("$.status").isEqualTo("SHIPPED")
            .jsonPath("$.items[0].quantity").isEqualTo(2)
            .jsonPath("$.labels[0].carrier").isEqualTo("SF Express")
            .jsonPath("$.labels[0].trackingNumber").isEqualTo("SF" + order.getId());
        admin().get().uri(CONSOLE + "/orders/{id}", order.getId()).exchange().expectBody()
            .jsonPath("$.fulfillmentStatus").isEqualTo("FULFILLED")
            .jsonPath("$.items[0].fulfilledQuantity").isEqualTo(2);
    }

    @Test
    void shipsPartOfAnOrderButNotMoreThanOrdered() {
        var order = paidOrder(3);
        var itemId = itemId(order);
        // With 3 ordered, 4 is more than ordered and 0 is not positive; both answer 400 and leave
        // fulfilledQuantity at zero.
        fulfil(order, itemId, 4).expectStatus().isBadRequest();
        fulfil(order, itemId, 0).expectStatus().isBadRequest();
        assertThat(orderItemRepository.findById(itemId).block().getFulfilledQuantity()).isZero();
        // Shipping 2 of 3 leaves the order PROCESSING; the last 1 brings it to 2 + 1 = 3, so the
        // order becomes FULFILLED.
        fulfil(order, itemId, 2).expectStatus().isOk();
        assertThat(orderRepository.findById(order.getId()).block().getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.PROCESSING);
        fulfil(order, itemId, 1).expectStatus().isOk();
        assertThat(orderRepository.findById(order.getId()).block().getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.FULFILLED);
    }

    @Test
    void listsFulfillmentsAndPaymentSessionsOfAnOrder() {
        // A paid order with one session and one fulfilment, so each list route returns exactly one
        // entry, and the session shows its method's provider.
        var order = paidOrder(1);
        var session = pendingSession(order);
        fulfil(order, itemId(order), 1).expectStatus().isOk();
        admin().get().uri(CONSOLE + "/orders/{id}/fulfillments", order.getId()).exchange()
            .expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].labels[0].trackingNumber").isEqualTo("SF" + order.getId());
        admin().get().uri(CONSOLE + "/orders/{id}/payment-sessions", order.getId()).exchange()
            .expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].sessionCode").isEqualTo(session.getSessionCode())
            .jsonPath("$[0].paymentMethod.provider").isEqualTo("BANK_TRANSFER");
    }

    private Order order(int quantity) {
        // A new product per order, with a UUID handle, price 10.00 and stock 10, so any test
        // quantity up to 10 fits.
        var variantId = fixtures.physicalVariant("ocr-" + UUID.randomUUID(), "10.00", 10);
        var code = fixtures.order(fixtures.customerId("customer"), variantId, quantity)
            .order().orderCode();
        return orderRepository.findByOrderCode(code).block();
    }

    private Order paidOrder(int quantity) {
        // The returned object was loaded before payment, so its status fields still show the
        // unpaid state; tests use only its id and code.
        var order = order(quantity);
        markAsPaid(order.getId()).expectStatus().isAccepted();
        return order;
    }

    private Long itemId(Order order) {
        // Fixture orders have a single line, so the first item is the only one.
        return orderItemRepository.findAllByOrderId(order.getId()).blockFirst().getId();
    }

    private PaymentSession pendingSession(Order order) {
        // Saved straight to the repository and tied to the fixtures' bank transfer method, with an
        // expiry 1800 seconds, 30 minutes, from now.
        return paymentSessionRepository.save(PaymentSession.builder()
            .sessionCode("ocr-" + UUID.randomUUID()).orderId(order.getId())
            .paymentMethodId(fixtures.bankTransferMethodId())
            .status(PaymentSession.PaymentSessionStatus.PENDING)
            .expireAt(Instant.now().plusSeconds(1800)).build()).block();
    }

    private WebTestClient.ResponseSpec markAsPaid(Long orderId) {
        // Returns the response unchecked, so each test asserts the status it expects: 202, 400 or
        // 404.
        return admin().post().uri(CONSOLE + "/orders/{id}/mark-as-paid", orderId).exchange();
    }

    private WebTestClient.ResponseSpec fulfil(Order order, Long itemId, int quantity) {
        // Posts one item line and one label; the tracking number "SF" plus the order id lets the
        // tests match the label to its order.
        return admin().post().uri(CONSOLE + "/orders/{id}/request-fulfillment", order.getId())
            .bodyValue(Map.of(
                "items", List.of(Map.of("orderItemId", itemId, "quantity", quantity)),
                "labels", List.of(Map.of("carrier", "SF Express",
                    "trackingNumber", "SF" + order.getId()))))
            .exchange();
    }
}
