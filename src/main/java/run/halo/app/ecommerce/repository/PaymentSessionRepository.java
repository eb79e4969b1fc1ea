/*
 * Reactive R2DBC lookups of payment sessions by code, gateway trade number, order, method and
 * status, plus a scan for expired sessions.
 */
package run.halo.app.ecommerce.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;

public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {

    Mono<PaymentSession> findBySessionCode(String sessionCode);

    Mono<PaymentSession> findByGatewayTradeNo(String gatewayTradeNo);

    Flux<PaymentSession> findAllByOrderId(Long orderId);

    Flux<PaymentSession> findAllByOrderIdAndStatusIn(
        Long orderId,
        Collection<PaymentSessionStatus> statuses);

    /**
     * First limits the result to one row, so several matching sessions do not cause an error.
     */
    Mono<PaymentSession> findFirstByOrderIdAndPaymentMethodIdAndStatus(
        Long orderId, Long paymentMethodId, PaymentSessionStatus status);

    /**
     * The comparison is strict: a session whose expiry equals expireBefore is not returned.
     */
    Flux<PaymentSession> findAllByStatusInAndExpireAtLessThan(List<String> statuses, Instant expireBefore);
}
