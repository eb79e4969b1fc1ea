/*
 * Integration test that a payment callback for a session on the bank-transfer method is refused
 * and changes nothing. It places an order through the fixtures, saves a pending session for it
 * straight through the repository, and posts a callback body. It then compares the session and the
 * order read afterwards with the copies read before.
 */
package run.halo.app.ecommerce.router.shared;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;

class PaymentListenerRouterTest extends IntegrationTest {

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private PaymentSessionRepository paymentSessionRepository;

    @Test
    void refusesCallbacksForBankTransferAndChangesNothing() {
        var variantId = fixtures.physicalVariant("plr-" + UUID.randomUUID(), "10.00", 10);
        var code = fixtures.order(fixtures.customerId("customer"), variantId, 1)
            .order().orderCode();
        var order = orderRepository.findByOrderCode(code).block();
        // The session expires 1800 seconds from now, so it is still pending when the callback
        // arrives. It is read back after saving so the later comparison is between two stored
        // copies.
        var session = paymentSessionRepository.save(PaymentSession.builder()
            .sessionCode("plr-" + UUID.randomUUID()).orderId(order.getId())
            .paymentMethodId(fixtures.bankTransferMethodId())
            .status(PaymentSession.PaymentSessionStatus.PENDING)
            .expireAt(Instant.now().plusSeconds(1800)).build())
            .flatMap(saved -> paymentSessionRepository.findById(saved.getId())).block();

        webClient.post()
            .uri("/apis/api.ecommerce.halo.run/v1alpha1/payment-sessions/{code}/callback",
                session.getSessionCode())
            .bodyValue("trade_status=TRADE_SUCCESS")
            .exchange()
            .expectStatus().isBadRequest();

        assertThat(paymentSessionRepository.findById(session.getId()).block())
            .isEqualTo(session);
        assertThat(orderRepository.findById(order.getId()).block()).isEqualTo(order);
    }
}
