/*
 * Looks up, lists and changes the state of payment sessions tied to orders, reading sessions,
 * orders and payment methods from three reactive repositories. Customer-facing reads first confirm
 * that the order belongs to the given customer id, while the console list and the state changes
 * work on the session or order alone. A state change loads the session, sets its status and
 * timestamps and saves it back; gateway success also marks the owning order paid. Both list paths
 * collect the distinct payment method ids, load them in one batch and join them back in memory.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Implementation of PaymentSessionService.
 */
@Slf4j
@Service
@AllArgsConstructor
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final PaymentSessionRepository paymentSessionRepository;

    private final OrderRepository orderRepository;

    private final PaymentMethodRepository paymentMethodRepository;

    @Override
    public Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode,
                                                                  Long customerId) {
        // zipWhen yields nothing when the session is missing or when its order does not belong to
        // customerId, so both cases end in the same input error and the caller cannot tell which
        // one happened.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(session -> orderRepository.findByIdAndCustomerId(session.getOrderId(),
                customerId))
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "Payment session not found or does not belong to you")
            ))
            .flatMap(tuple2 -> {
                var session = tuple2.getT1();
                var order = tuple2.getT2();
                // If the payment method row is gone, map is skipped and the result completes empty
                // instead of failing.
                return paymentMethodRepository.findById(session.getPaymentMethodId())
                    .map(method -> PaymentSessionUcResponse.from(order, session, method));
            });
    }

    @Override
    public Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId) {
        // No owner check happens here: every session of the order is returned, whatever its
        // status. The sessions are collected first so the method lookup runs once for the whole
        // list.
        return paymentSessionRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMapMany(this::convertToConsoleResponse);
    }

    @Override
    public Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // The customer sees only SUCCESS and AUTHORIZED sessions, and only after the order code is
        // matched against customerId; an unknown or foreign code raises the same input error.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException("Order not found or does not belong to you")
            ))
            .flatMapMany(o -> paymentSessionRepository.findAllByOrderIdAndStatusIn(o.getId(),
                    List.of(PaymentSession.PaymentSessionStatus.SUCCESS,
                        PaymentSession.PaymentSessionStatus.AUTHORIZED)
                )
                .collectList()
                .flatMapMany(paymentSessions -> convertToUcResponse(paymentSessions, o)));
    }

    @Override
    public Mono<PaymentSession> cancelPaymentSession(String sessionCode) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                new NotFoundException(
                    "Payment session not found: " + sessionCode)))
            .flatMap(session -> {
                // Only SUCCESS is refused; a session in any other status, including one already
                // CANCELLED or EXPIRED, is set to CANCELLED and saved again.
                if (session.getStatus() == PaymentSession.PaymentSessionStatus.SUCCESS) {
                    return Mono.error(
                        new IllegalStateException("Cannot cancel a successful payment session"));
                }

                session.setStatus(PaymentSession.PaymentSessionStatus.CANCELLED);
                session.setUpdatedAt(Instant.now());

                return paymentSessionRepository.save(session);
            });
    }

    @Override
    public Mono<PaymentSession> updateSessionStatus(String sessionCode,
                                                    PaymentSession.PaymentSessionStatus status) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .switchIfEmpty(Mono.error(
                new NotFoundException(
                    "Payment session not found: " + sessionCode)))
            .flatMap(session -> {
                session.setStatus(status);
                session.setUpdatedAt(Instant.now());

                // The new status is applied whatever the current one is; paidAt is stamped only
                // for SUCCESS, and other statuses leave any earlier paidAt as it was.
                if (status == PaymentSession.PaymentSessionStatus.SUCCESS) {
                    session.setPaidAt(Instant.now());
                }

                return paymentSessionRepository.save(session);
            });
    }

    @Override
    @Transactional
    public Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo) {
        // Runs as one transaction so the session and order updates commit together; the session is
        // matched by the gateway's trade number, not by the session code.
        return paymentSessionRepository.findByGatewayTradeNo(gatewayTradeNo)
            .switchIfEmpty(Mono.error(
                new NotFoundException(
                    "Payment session not found for trade: " + gatewayTradeNo)
            ))
            .flatMap(session -> {
                session.setStatus(PaymentSession.PaymentSessionStatus.SUCCESS);
                session.setPaidAt(Instant.now());
                session.setUpdatedAt(Instant.now());

                // If the order is not found, the inner chain completes empty, but thenReturn still
                // emits the saved session, so the call succeeds with the order left unchanged.
                return paymentSessionRepository.save(session)
                    .flatMap(savedSession -> orderRepository.findById(savedSession.getOrderId())
                        .flatMap(order -> {
                            order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
                            // The order takes the saved session's paidAt, so both records carry
                            // the same payment instant.
                            order.setPaidAt(savedSession.getPaidAt());
                            order.setUpdatedAt(Instant.now());

                            return orderRepository.save(order);
                        })
                        .thenReturn(savedSession));
            });
    }

    @Override
    public Mono<Long> cleanExpiredSessions() {
        // The status is passed by name as a string list, unlike listByOrderCode, which passes enum
        // values.
        var pendingStatuses = List.of(PaymentSession.PaymentSessionStatus.PENDING.name());

        // Selects PENDING sessions whose expireAt is already past and saves each as EXPIRED; the
        // saves may overlap under flatMap, and count reports how many were saved, 0 when none
        // matched.
        return paymentSessionRepository.findAllByStatusInAndExpireAtLessThan(pendingStatuses,
                Instant.now())
            .flatMap(session -> {
                log.info("Expiring payment session: {}", session.getSessionCode());
                session.setStatus(PaymentSession.PaymentSessionStatus.EXPIRED);
                session.setUpdatedAt(Instant.now());
                return paymentSessionRepository.save(session);
            })
            .count();
    }

    private Flux<PaymentSessionConsoleResponse> convertToConsoleResponse(
        List<PaymentSession> sessions) {
        // A set removes repeated ids, so ten sessions that share two methods load just two
        // PaymentMethod rows.
        var methodIds = sessions.stream()
            .map(PaymentSession::getPaymentMethodId)
            .collect(Collectors.toSet());

        return paymentMethodRepository.findAllById(methodIds)
            .collectMap(PaymentMethod::getId)
            .map(methodMap -> sessions.stream()
                .map(session -> {
                    // A session whose method was not found gets null here; the output keeps the
                    // input session order.
                    var method = methodMap.get(session.getPaymentMethodId());
                    return PaymentSessionConsoleResponse.from(session, method);
                })
            )
            .flatMapMany(Flux::fromStream);
    }

    /**
     * Same join as convertToConsoleResponse, but every session is paired with the single order
     * passed in.
     */
    private Flux<PaymentSessionUcResponse> convertToUcResponse(List<PaymentSession> sessions,
                                                               Order order) {
        var methodIds = sessions.stream()
            .map(PaymentSession::getPaymentMethodId)
            .collect(Collectors.toSet());

        return paymentMethodRepository.findAllById(methodIds)
            .collectMap(PaymentMethod::getId)
            .map(methodMap -> sessions.stream()
                .map(session -> {
                    var method = methodMap.get(session.getPaymentMethodId());
                    return PaymentSessionUcResponse.from(order, session, method);
                })
            )
            .flatMapMany(Flux::fromStream);
    }

}
