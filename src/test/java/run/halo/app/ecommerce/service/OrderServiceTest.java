/*
 * Covers order service calls made for a customer outside any route: lookup by code, ownership
 * check, paged search, marking as received, and listing fulfillments and their items. Each test
 * places a real order through the fixtures for the customer user and reloads the entity to get its
 * id and customer. The admin user's customer acts as the stranger whose calls must fail or find
 * nothing. Shipping goes through the fulfillment service with one item line and one tracking
 * label.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentRequest.FulfillmentItemRequest;
import run.halo.app.ecommerce.model.FulfillmentRequest.FulfillmentLabelRequest;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.OrderService.OrderUcQuery;

/**
 * The calls of {@link OrderService} and {@link FulfillmentService} that no route reaches.
 */
class OrderServiceTest extends IntegrationTest {

    @Autowired
    private OrderService orderService;

    @Autowired
    private AdminOrderService adminOrderService;

    @Autowired
    private FulfillmentService fulfillmentService;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private OrderItemRepository orderItemRepository;

    @Test
    void getsAnOrderByCodeOnlyForItsCustomer() {
        var order = order(2);
        var response = orderService.getOrderByCode(order.getCustomerId(), order.getOrderCode())
            .block();
        assertThat(response.status()).isEqualTo(Order.OrderStatus.OPEN);
        assertThat(response.items().getFirst().quantity()).isEqualTo(2);
        // Another customer asking for the same code gets a ServerWebInputException instead of the
        // order.
        assertThatThrownBy(() -> orderService.getOrderByCode(otherCustomerId(),
            order.getOrderCode()).block()).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void tellsWhetherAnOrderIsOwnedByACustomer() {
        var order = order(1);
        assertThat(orderService.isOrderOwnedByCustomer(order.getCustomerId(),
            order.getOrderCode()).block()).isTrue();
        assertThat(orderService.isOrderOwnedByCustomer(otherCustomerId(),
            order.getOrderCode()).block()).isFalse();
    }

    @Test
    void pagesTheOrdersOfACustomerWithFilters() {
        var order = order(3);
        var code = order.getOrderCode();
        // Code plus OPEN status finds the order. A PAID payment filter finds nothing because the
        // order is unpaid, and another customer finds nothing with the code alone.
        var page = page(order.getCustomerId(),
            new OrderUcQuery(code, null, null, List.of(Order.OrderStatus.OPEN)));
        assertThat(page.getContent()).singleElement()
            .satisfies(found -> assertThat(found.items().getFirst().quantity()).isEqualTo(3));
        assertThat(page(order.getCustomerId(), new OrderUcQuery(code,
            List.of(Order.OrderPaymentStatus.PAID), null, null))).isEmpty();
        assertThat(page(otherCustomerId(), new OrderUcQuery(code, null, null, null))).isEmpty();
        // a keyword anywhere in the code
        assertThat(page(order.getCustomerId(), new OrderUcQuery(
            code.substring(1, code.length() - 1), null, null, null))).hasSize(1);
    }

    @Test
    void marksOnlyPaidAndShippedOrdersReceived() {
        var order = order(1);
        adminOrderService.markOrderAsPaid(order.getId()).block();
        // Being paid is not enough: marking the order received fails until a fulfillment ships its
        // single unit, and after that the order is ARCHIVED.
        assertThatThrownBy(() -> orderService.markOrderAsReceived(order.getCustomerId(),
            order.getOrderCode()).block()).isInstanceOf(ServerWebInputException.class);
        ship(order, 1);
        orderService.markOrderAsReceived(order.getCustomerId(), order.getOrderCode()).block();
        assertThat(orderRepository.findById(order.getId()).block().getStatus())
            .isEqualTo(Order.OrderStatus.ARCHIVED);
    }

    @Test
    void listsFulfillmentsByOrderCodeOnlyForItsCustomer() {
        var order = order(2);
        ship(order, 2);
        // The one fulfillment carries the tracking number YT followed by the order id, as set by
        // ship.
        assertThat(fulfillmentService.listByOrderCode(order.getOrderCode(),
            order.getCustomerId()).collectList().block()).singleElement()
            .satisfies(fulfillment -> assertThat(fulfillment.labels().getFirst()
                .trackingNumber()).isEqualTo("YT" + order.getId()));
        assertThatThrownBy(() -> fulfillmentService.listByOrderCode(order.getOrderCode(),
            otherCustomerId()).blockLast()).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void listsTheItemsOfFulfillments() {
        var order = order(2);
        var fulfillmentId = ship(order, 2);
        assertThat(fulfillmentService.listItems(fulfillmentId).collectList().block())
            .singleElement()
            .satisfies(item -> assertThat(item.getOrderItemId()).isEqualTo(itemId(order)));
        // Listing by several ids skips the id that has no fulfillment and returns the one item
        // with its shipped quantity of 2.
        assertThat(fulfillmentService.listItems(List.of(fulfillmentId, Long.MAX_VALUE))
            .collectList().block()).singleElement()
            .satisfies(item -> assertThat(item.getQuantity()).isEqualTo(2));
    }

    /**
     * Places an order of the given quantity from a new variant priced 10.00 with stock 10. The
     * entity is then reloaded, because the fixture returns only a response carrying the code.
     */
    private Order order(int quantity) {
        var variantId = fixtures.physicalVariant("ost-" + UUID.randomUUID(), "10.00", 10);
        var code = fixtures.order(fixtures.customerId("customer"), variantId, quantity)
            .order().orderCode();
        return orderRepository.findByOrderCode(code).block();
    }

    /**
     * The admin user's customer id stands for a customer who owns none of these orders.
     */
    private Long otherCustomerId() {
        return fixtures.customerId("admin");
    }

    private Long itemId(Order order) {
        return orderItemRepository.findAllByOrderId(order.getId()).blockFirst().getId();
    }

    private Page<OrderResponse> page(Long customerId, OrderUcQuery query) {
        return orderService.pageOrdersByCustomerId(customerId, query, PageRequest.of(0, 10))
            .block();
    }

    /**
     * Ships the given quantity of the order's first item under one YTO label and returns the new
     * fulfillment id.
     */
    private Long ship(Order order, int quantity) {
        return fulfillmentService.createFulfillment(order.getId(), new FulfillmentRequest(null,
                List.of(new FulfillmentItemRequest(itemId(order), quantity, null)),
                List.of(new FulfillmentLabelRequest("YTO", "YT" + order.getId(), null, null))))
            .block().id();
    }
}
