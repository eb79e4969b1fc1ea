/*
 * Checks that the payment-session clean-up job is registered with Spring's scheduler, and that a
 * direct run expires only the pending sessions already past their expiry time. It places a real
 * order and saves one session that expired a minute ago and one due in thirty minutes. It then
 * runs the job, polls until the first session turns EXPIRED, and checks that the second is still
 * PENDING.
 */
package run.halo.app.ecommerce.schedule;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import reactor.core.publisher.Mono;

import run.halo.app.IntegrationTest;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;

class PaymentSessionSchedulerTest extends IntegrationTest {

    @Autowired
    private PaymentSessionScheduler scheduler;

    @Autowired
    private List<ScheduledTaskHolder> taskHolders;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private PaymentSessionRepository paymentSessionRepository;

    @Test
    void isScheduledAndExpiresPendingSessionsPastTheirExpiryTime() {
        // Each ScheduledTaskHolder lists the tasks it registered. A task whose text names the
        // clean-up method proves that the method is scheduled.
        assertThat(taskHolders.stream().flatMap(holder -> holder.getScheduledTasks().stream()))
            .anyMatch(task -> task.toString()
                .contains("PaymentSessionScheduler.cleanExpiredSessions"));
        var variantId = fixtures.physicalVariant("pss-" + UUID.randomUUID(), "10.00", 10);
        var code = fixtures.order(fixtures.customerId("customer"), variantId, 1)
            .order().orderCode();
        var orderId = orderRepository.findByOrderCode(code).block().getId();
        var past = session(orderId, Instant.now().minusSeconds(60));
        var future = session(orderId, Instant.now().plusSeconds(1800));

        scheduler.cleanExpiredSessions();

        // The status is read again every 100 ms up to 50 times, about five seconds, because the
        // expiry may be written after the job returns. If the status never turns EXPIRED,
        // repeatWhenEmpty signals an error and the test fails.
        Mono.defer(() -> paymentSessionRepository.findById(past.getId()))
            .filter(session -> session.getStatus() == PaymentSessionStatus.EXPIRED)
            .repeatWhenEmpty(50, repeat -> repeat.delayElements(Duration.ofMillis(100)))
            .block();
        assertThat(paymentSessionRepository.findById(future.getId()).block().getStatus())
            .isEqualTo(PaymentSessionStatus.PENDING);
    }

    /**
     * Saves a pending session with a unique code directly through the repository rather than the
     * payment service, so its expiry time can be set freely.
     */
    private PaymentSession session(Long orderId, Instant expireAt) {
        return paymentSessionRepository.save(PaymentSession.builder()
            .sessionCode("pss-" + UUID.randomUUID()).orderId(orderId)
            .paymentMethodId(fixtures.bankTransferMethodId())
            .status(PaymentSessionStatus.PENDING).expireAt(expireAt).build()).block();
    }
}
