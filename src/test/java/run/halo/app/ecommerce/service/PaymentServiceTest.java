/*
 * Covers payment service and payment session service calls outside any route. Each test places a
 * one-unit order for the customer user. It then either starts a bank transfer through the payment
 * service with a mock web exchange, or saves sessions straight into the repository in a chosen
 * status. Sessions and orders are reloaded to see what each call changed. The admin user's
 * customer stands for a stranger whose calls must be refused.
 */
package run.halo.app.ecommerce.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.infra.exception.NotFoundException;

/**
 * The calls of {@link PaymentService} and {@link PaymentSessionService} that no route reaches.
 */
class PaymentServiceTest extends IntegrationTest {

    @Autowired
    private PaymentService paymentService;

    @Autowired
    private PaymentSessionService paymentSessionService;

    @Autowired
    private AdminOrderService adminOrderService;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private PaymentSessionRepository paymentSessionRepository;

    @Test
    void initiatesABankTransferOnceForAPendingOrder() {
        var order = order();
        var first = initiate(order);
        // The first start yields a bank-transfer payload and a pending session for this order that
        // expires more than 1700 seconds ahead. Starting again returns the same session code
        // rather than a new session, and once the order is marked paid a start is refused.
        assertThat(first.paymentProvider()).isEqualTo(PaymentProvider.BANK_TRANSFER);
        assertThat(first.payload().payload().bankTransfer()).isNotNull();
        var session = paymentSessionRepository.findBySessionCode(first.sessionCode()).block();
        assertThat(session.getOrderId()).isEqualTo(order.getId());
        assertThat(session.getStatus()).isEqualTo(PaymentSessionStatus.PENDING);
        assertThat(session.getExpireAt()).isAfter(Instant.now().plusSeconds(1700));
        assertThat(initiate(order).sessionCode()).isEqualTo(first.sessionCode());
        adminOrderService.markOrderAsPaid(order.getId()).block();
        assertThatThrownBy(() -> initiate(order)).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void reinitiatesASessionOnlyForItsCustomer() {
        var order = order();
        var code = initiate(order).sessionCode();
        // The owner restarting a session by its code gets the same code back, while another
        // customer is refused.
        assertThat(paymentService.reinitiatePayment(code, order.getCustomerId(), request(),
            exchange()).block().sessionCode()).isEqualTo(code);
        assertThatThrownBy(() -> paymentService.reinitiatePayment(code, otherCustomerId(),
            request(), exchange()).block()).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void syncsAPendingManualSessionWithoutChangingItAndRefusesCancelledOnes() {
        var order = order();
        var pending = session(order, PaymentSessionStatus.PENDING, null);
        // Syncing a pending bank-transfer session changes neither the session nor the order's
        // payment status. A cancelled session cannot be synced at all.
        paymentService.syncPaymentStatus(pending.getSessionCode(), order.getCustomerId()).block();
        assertThat(reload(pending).getStatus()).isEqualTo(PaymentSessionStatus.PENDING);
        assertThat(reload(order).getPaymentStatus()).isEqualTo(OrderPaymentStatus.PENDING);
        var cancelled = session(order, PaymentSessionStatus.CANCELLED, null);
        assertThatThrownBy(() -> paymentService.syncPaymentStatus(cancelled.getSessionCode(),
            order.getCustomerId()).block()).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void getsASessionByCodeOnlyForItsCustomer() {
        var order = order();
        var code = session(order, PaymentSessionStatus.PENDING, null).getSessionCode();
        // The session resolves to its order's code, but only for the owner.
        assertThat(paymentSessionService.getPaymentSessionByCode(code, order.getCustomerId())
            .block().getOrderCode()).isEqualTo(order.getOrderCode());
        assertThatThrownBy(() -> paymentSessionService.getPaymentSessionByCode(code,
            otherCustomerId()).block()).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void listsOnlyTheSuccessfulSessionsOfAnOrderForItsCustomer() {
        var order = order();
        var paid = session(order, PaymentSessionStatus.SUCCESS, null);
        session(order, PaymentSessionStatus.PENDING, null);
        // Of one successful and one pending session, only the successful one is listed.
        assertThat(paymentSessionService.listByOrderCode(order.getOrderCode(),
                order.getCustomerId()).collectList().block()).singleElement()
            .satisfies(s -> assertThat(s.getSessionCode()).isEqualTo(paid.getSessionCode()));
        assertThatThrownBy(() -> paymentSessionService.listByOrderCode(order.getOrderCode(),
            otherCustomerId()).blockLast()).isInstanceOf(ServerWebInputException.class);
    }

    @Test
    void cancelsAnyButASuccessfulSession() {
        var order = order();
        var pending = session(order, PaymentSessionStatus.PENDING, null);
        // A pending session can be cancelled. For a successful one, cancel fails with
        // IllegalStateException and the status stays SUCCESS.
        paymentSessionService.cancelPaymentSession(pending.getSessionCode()).block();
        assertThat(reload(pending).getStatus()).isEqualTo(PaymentSessionStatus.CANCELLED);
        var paid = session(order, PaymentSessionStatus.SUCCESS, null);
        assertThatThrownBy(() -> paymentSessionService.cancelPaymentSession(
            paid.getSessionCode()).block()).isInstanceOf(IllegalStateException.class);
        assertThat(reload(paid).getStatus()).isEqualTo(PaymentSessionStatus.SUCCESS);
    }

    @Test
    void updatesASessionStatusAndStampsSuccess() {
        var session = session(order(), PaymentSessionStatus.PENDING, null);
        // Moving a session to SUCCESS also sets paidAt.
        paymentSessionService.updateSessionStatus(session.getSessionCode(),
            PaymentSessionStatus.SUCCESS).block();
        assertThat(reload(session).getStatus()).isEqualTo(PaymentSessionStatus.SUCCESS);
        assertThat(reload(session).getPaidAt()).isNotNull();
    }

    @Test
    void handlesAPaymentSuccessByTradeNumber() {
        var order = order();
        var tradeNo = "pst-" + UUID.randomUUID();
        var session = session(order, PaymentSessionStatus.PENDING, tradeNo);
        // The gateway trade number alone finds the session. Success marks the session SUCCESS and
        // the order PAID with a paid time, and an unknown trade number fails with
        // NotFoundException.
        paymentSessionService.handlePaymentSuccess(tradeNo).block();
        assertThat(reload(session).getStatus()).isEqualTo(PaymentSessionStatus.SUCCESS);
        assertThat(reload(order).getPaymentStatus()).isEqualTo(OrderPaymentStatus.PAID);
        assertThat(reload(order).getPaidAt()).isNotNull();
        assertThatThrownBy(() -> paymentSessionService.handlePaymentSuccess("pst-unknown")
            .block()).isInstanceOf(NotFoundException.class);
    }

    private Order order() {
        var variantId = fixtures.physicalVariant("pst-" + UUID.randomUUID(), "10.00", 10);
        var code = fixtures.order(fixtures.customerId("customer"), variantId, 1)
            .order().orderCode();
        return orderRepository.findByOrderCode(code).block();
    }

    private Long otherCustomerId() {
        return fixtures.customerId("admin");
    }

    /**
     * Saves a session directly with a unique code and the bank-transfer method, expiring in 1800
     * seconds so that it is not yet expired. The trade number stays null unless a test needs to
     * look the session up by it.
     */
    private PaymentSession session(Order order, PaymentSessionStatus status, String tradeNo) {
        return paymentSessionRepository.save(PaymentSession.builder()
            .sessionCode("pst-" + UUID.randomUUID()).orderId(order.getId())
            .paymentMethodId(fixtures.bankTransferMethodId()).status(status)
            .gatewayTradeNo(tradeNo).expireAt(Instant.now().plusSeconds(1800)).build()).block();
    }

    /**
     * Reads the row again by id, so assertions see the state stored after the call under test.
     */
    private PaymentSession reload(PaymentSession session) {
        return paymentSessionRepository.findById(session.getId()).block();
    }

    private Order reload(Order order) {
        return orderRepository.findById(order.getId()).block();
    }

    /**
     * Names the bank transfer method and leaves the other two fields null.
     */
    private PaymentInitiateRequest request() {
        return new PaymentInitiateRequest(fixtures.bankTransferMethodId(), null, null);
    }

    /**
     * Blocks, so a refused start surfaces as an exception thrown from this helper.
     */
    private PaymentInitiateResponse initiate(Order order) {
        return paymentService.initiatePayment(order.getOrderCode(), order.getCustomerId(),
            request(), exchange()).block();
    }

    /**
     * A GET exchange on a fixed host is passed wherever the payment calls require a server
     * exchange.
     */
    private static MockServerWebExchange exchange() {
        return MockServerWebExchange.from(MockServerHttpRequest.get("http://shop.test/"));
    }
}
