/*
 * Runs payments for orders. It checks that an order is open and awaiting payment, gathers its
 * items and chosen payment method, and finds or creates a pending payment session. It then hands a
 * built context to the PaymentMethodProvider bean whose provider matches the method's. The
 * provider's payload is stored on the session and returned with the session code. Gateway
 * callbacks and customer-triggered syncs both end in the same branching: a SUCCESS session marks
 * the order paid, an AUTHORIZED one marks it authorizing, and any other status only saves the
 * session.
 */
package run.halo.app.ecommerce.service.impl;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.payment.PaymentCallbackContext;
import run.halo.app.ecommerce.payment.PaymentInitiateContext;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.payment.PaymentQueryContext;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.infra.ExternalUrlSupplier;

@Service
@Slf4j
@RequiredArgsConstructor
class PaymentServiceImpl implements PaymentService {
    /**
     * Added to the clock's current instant when a new session is built, so a session created at
     * 10:00 expires at 10:30.
     */
    private static final Duration DEFAULT_SESSION_EXPIRE_DURATION = Duration.ofMinutes(30);

    private final PaymentSessionRepository paymentSessionRepository;
    private final PaymentMethodRepository paymentMethodRepository;
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final ApplicationContext applicationContext;
    private final ExternalUrlSupplier externalUrlSupplier;

    /**
     * Initialised inline, so Lombok's generated constructor leaves it out and every instance uses
     * the UUID-based generator rather than an injected one.
     */
    private final SessionCodeGenerator sessionCodeGenerator = new UuidSessionCodeGenerator();

    /**
     * Used to build a fresh TransactionalOperator for each paid or authorized outcome, so the
     * order update and session save commit or roll back together.
     */
    private final ReactiveTransactionManager txManager;

    /**
     * Not final, so the generated constructor skips it; it supplies both session expiry times and
     * the paid-at instant passed to the order repository.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // Lookup is scoped to the customer, so an order code belonging to someone else gives an
        // empty result rather than an error.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .flatMap(order -> initiatePayment(order, request, exchange));
    }

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(Order order,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // Both status checks run before any query, so a closed or already-settled order costs no
        // database round trip.
        if (!Order.OrderStatus.OPEN.equals(order.getStatus())) {
            return Mono.error(
                () -> new ServerWebInputException("Order " + order.getOrderCode() + " is not open")
            );
        }
        if (!Order.OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())) {
            return Mono.error(() -> new ServerWebInputException(
                "Order " + order.getOrderCode() + " is not in pending payment status"));
        }
        // This overload always needs a method ID because it may create a new session; the
        // session-based overload takes the method from the existing session instead.
        if (request.paymentMethodId() == null) {
            return Mono.error(new ServerWebInputException(
                "Payment method ID must be provided for first time payment initiation"));
        }
        // Items and payment method are fetched together by zip; if the method ID matches no
        // record, zip completes empty and the whole result is empty, with no error.
        var getOrderItems = orderItemRepository.findAllByOrderId(order.getId())
            .collectList();
        var getPaymentMethod = paymentMethodRepository.findById(request.paymentMethodId());
        return Mono.zip(getOrderItems, getPaymentMethod)
            .flatMap(tuple2 -> {
                var orderItems = tuple2.getT1();
                var paymentMethod = tuple2.getT2();
                // Reuse a pending session for the same order and method, otherwise create one
                return paymentSessionRepository.findFirstByOrderIdAndPaymentMethodIdAndStatus(
                        order.getId(), paymentMethod.getId(),
                        PaymentSession.PaymentSessionStatus.PENDING)
                    .switchIfEmpty(Mono.defer(() -> sessionCodeGenerator.generateCode()
                        .map(sessionCode -> PaymentSession.builder()
                            .orderId(order.getId())
                            .paymentMethodId(paymentMethod.getId())
                            .sessionCode(sessionCode)
                            .status(PaymentSession.PaymentSessionStatus.PENDING)
                            .amount(order.getTotalAmount())
                            .expireAt(clock.instant().plus(DEFAULT_SESSION_EXPIRE_DURATION))
                            .build())
                    ))
                    .map(paymentSession -> PaymentInitiateContext.builder()
                        .order(order)
                        .orderItems(orderItems)
                        .method(paymentMethod)
                        .session(paymentSession)
                        .notifyUrl(buildNotifyUrl(paymentSession, exchange))
                        .returnUrl(buildReturnUrl(request.returnUrl(), exchange))
                        .preferredResponseType(request.preferredResponseType())
                        .description(buildPaymentDescription(orderItems))
                        .amount(order.getTotalAmount())
                        .build());
            })
            .flatMap(context -> initiatePayment(context, exchange));
    }

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(Order order, PaymentSession session,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // Spring's Assert throws IllegalArgumentException at call time, not as an error signal
        // inside the returned Mono.
        Assert.isTrue(Objects.equals(order.getId(), session.getOrderId()),
            "Order ID must match Payment Session's order ID");
        if (!Order.OrderStatus.OPEN.equals(order.getStatus())) {
            return Mono.error(
                () -> new ServerWebInputException("Order " + order.getOrderCode() + " is not open")
            );
        }
        if (!Order.OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())) {
            return Mono.error(() -> new ServerWebInputException(
                "Order " + order.getOrderCode() + " is not in pending payment status"));
        }
        // Unlike the first-time path, the method comes from the stored session, so the request's
        // payment method ID is not consulted here.
        var getOrderItems = orderItemRepository.findAllByOrderId(order.getId()).collectList();
        var getPaymentMethod = paymentMethodRepository.findById(session.getPaymentMethodId());
        return Mono.zip(getOrderItems, getPaymentMethod,
                (orderItems, paymentMethod) -> PaymentInitiateContext.builder()
                    .order(order)
                    .orderItems(orderItems)
                    .method(paymentMethod)
                    .session(session)
                    .notifyUrl(buildNotifyUrl(session, exchange))
                    .returnUrl(buildReturnUrl(request.returnUrl(), exchange))
                    .preferredResponseType(request.preferredResponseType())
                    .description(buildPaymentDescription(orderItems))
                    .amount(order.getTotalAmount())
                    .build()
            )
            .flatMap(context -> initiatePayment(context, exchange));
    }

    private Mono<PaymentInitiateResponse> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        // The lookup is by provider name; a method whose provider has no registered bean is
        // reported as an input error before any gateway call.
        var paymentProvider = getProvider(context.method().getProvider());
        if (paymentProvider == null) {
            return Mono.error(new ServerWebInputException("Payment provider not found: "
                                                          + context.method().getProvider()));
        }
        return paymentProvider.initiatePayment(context, exchange)
            .flatMap(payload -> {
                // The session is saved only after the provider succeeds, so a freshly built
                // session is not persisted when initiation fails.
                var initiatedSession = context.session();
                var method = context.method();
                // The payload is stored as its toString form, while the response carries the
                // payload object itself.
                initiatedSession.setGatewayPayload(payload.toString());
                return paymentSessionRepository.save(initiatedSession)
                    .map(savedSession -> PaymentInitiateResponse.builder()
                        .payload(payload)
                        .sessionCode(savedSession.getSessionCode())
                        .paymentProvider(method.getProvider())
                        .paymentScene(method.getScene())
                        .build());
            });
    }

    @Override
    public Mono<PaymentInitiateResponse> reinitiatePayment(String sessionCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        // zipWhen yields empty when the order is not found for this customer, so the switchIfEmpty
        // below covers both an unknown session code and a session on another customer's order.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(session -> orderRepository.findByIdAndCustomerId(session.getOrderId(),
                customerId))
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "Payment session %s not found for customer %d".formatted(sessionCode,
                        customerId)
                )
            ))
            .flatMap(tuple2 -> {
                var paymentSession = tuple2.getT1();
                var order = tuple2.getT2();
                return initiatePayment(order, paymentSession, request, exchange);
            });
    }

    @Override
    public Mono<ServerResponse> handlePaymentCallback(String sessionCode,
        ServerWebExchange exchange) {
        // There is no empty fallback here: an unknown session code, or a missing method or order,
        // yields an empty Mono rather than an error.
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .zipWhen(paymentSession -> paymentMethodRepository.findById(
                    paymentSession.getPaymentMethodId())
                .zipWith(orderRepository.findById(paymentSession.getOrderId()))
            )
            .flatMap(tuple2 -> {
                var paymentSession = tuple2.getT1();
                var paymentMethod = tuple2.getT2().getT1();
                var order = tuple2.getT2().getT2();

                var paymentProvider = getProvider(paymentMethod.getProvider());
                if (paymentProvider == null) {
                    log.warn(
                        "Payment provider {} not found while processing payment callback for payment session {}",
                        paymentMethod.getProvider(), paymentSession.getSessionCode()
                    );
                    return Mono.error(new ServerWebInputException("Payment provider not found: "
                                                                  + paymentMethod.getProvider()));
                }
                var context = PaymentCallbackContext.builder()
                    .session(paymentSession)
                    .method(paymentMethod)
                    .order(order)
                    .build();

                // The status is read back from the context's session after the provider call, so
                // whatever status the provider left on that session decides which handler runs.
                return paymentProvider.handleCallback(context, exchange)
                    .flatMap(serverResponse -> {
                        var updatedSession = context.session();
                        if (log.isDebugEnabled()) {
                            log.debug("Payment session {} updated to status {}",
                                updatedSession.getSessionCode(), updatedSession.getStatus());
                        }

                        // SUCCESS is checked before AUTHORIZED; every other status, including
                        // PENDING, falls through to a plain save.
                        if (PaymentSession.PaymentSessionStatus.SUCCESS.equals(
                            updatedSession.getStatus())) {
                            return handleSuccessfulPayment(updatedSession)
                                .thenReturn(serverResponse);
                        }

                        if (PaymentSession.PaymentSessionStatus.AUTHORIZED.equals(
                            updatedSession.getStatus())) {
                            return handleAuthorizedPayment(updatedSession)
                                .thenReturn(serverResponse);
                        }

                        return handleFailedPayment(updatedSession)
                            .thenReturn(serverResponse);
                    });
            });
    }

    private Mono<Void> handleAuthorizedPayment(PaymentSession paymentSession) {
        final var tx = TransactionalOperator.create(this.txManager);
        log.info("Try to mark order {} as authorizing for payment session {}",
            paymentSession.getOrderId(), paymentSession.getSessionCode());
        // The order becomes AUTHORIZING only if its payment status is still PENDING, so a repeated
        // or late callback changes no rows.
        return orderRepository.updatePaymentStatus(paymentSession.getOrderId(),
                Order.OrderPaymentStatus.AUTHORIZING, Order.OrderPaymentStatus.PENDING
            )
            .doOnNext(affectedRows -> {
                if (affectedRows == 0) {
                    log.warn(
                        "Failed to mark order {} as authorizing for session {}, it may have been changed",
                        paymentSession.getOrderId(), paymentSession.getSessionCode());
                }
            })
            .filter(affectedRows -> affectedRows > 0)
            .flatMap(ignored -> paymentSessionRepository.save(paymentSession))
            .as(tx::transactional)
            .then();
    }

    private Mono<Void> handleFailedPayment(PaymentSession paymentSession) {
        // Whatever status the provider set is persisted unchanged; the order is not touched.
        return paymentSessionRepository.save(paymentSession)
            .then();
    }

    private Mono<Void> handleSuccessfulPayment(PaymentSession paymentSession) {
        final var tx = TransactionalOperator.create(this.txManager);
        log.info("Try to mark order {} as paid for payment session {}",
            paymentSession.getOrderId(), paymentSession.getSessionCode());
        // The repository decides whether the order can still be marked paid; a zero count means it
        // did not change and the session keeps its previous stored state.
        return orderRepository.tryToMarkOrderAsPaid(paymentSession.getOrderId(), clock.instant())
            .doOnNext(affectedRows -> {
                if (affectedRows == 0) {
                    log.warn(
                        "Failed to mark order {} as paid for session {}, it may have been changed",
                        paymentSession.getOrderId(), paymentSession.getSessionCode());
                }
            })
            .filter(affectedRows -> affectedRows > 0)
            .flatMap(ignored -> paymentSessionRepository.save(paymentSession))
            .as(tx::transactional)
            .then();
    }

    @Override
    public Mono<Void> syncPaymentStatus(String sessionCode, Long customerId) {
        return paymentSessionRepository.findBySessionCode(sessionCode)
            .filter(PaymentServiceImpl::needsSync)
            .zipWhen(session -> Mono.zip(
                paymentMethodRepository.findById(session.getPaymentMethodId()),
                orderRepository.findByIdAndCustomerId(session.getOrderId(), customerId)
            ))
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "Payment session %s not found or not eligible for syncing"
                        .formatted(sessionCode)
                )
            ))
            .flatMap(tuple2 -> {
                var session = tuple2.getT1();
                var method = tuple2.getT2().getT1();
                var order = tuple2.getT2().getT2();
                var provider = getProvider(method.getProvider());
                if (provider == null) {
                    return Mono.error(new ServerWebInputException(
                        "Payment provider %s not found while syncing payment session %s"
                            .formatted(method.getProvider(), session.getSessionCode())));
                }
                var context = PaymentQueryContext.builder()
                    .method(method)
                    .session(session)
                    .order(order)
                    .build();
                return provider.reconcilePayment(context)
                    .then(Mono.defer(() -> {
                        var updatedSession = context.session();
                        if (log.isDebugEnabled()) {
                            log.debug("Payment session {} updated to status {}",
                                updatedSession.getSessionCode(), updatedSession.getStatus());
                        }
                        if (PaymentSession.PaymentSessionStatus.SUCCESS.equals(
                            updatedSession.getStatus())) {
                            return handleSuccessfulPayment(updatedSession);
                        }
                        if (PaymentSession.PaymentSessionStatus.AUTHORIZED.equals(
                            updatedSession.getStatus())) {
                            return handleAuthorizedPayment(updatedSession);
                        }
                        return handleFailedPayment(updatedSession);
                    }));
            })
            .then();
    }

    /**
     * Rebuilds the name-to-bean map from the application context on each call; two beans reporting
     * the same provider name make Collectors.toMap throw IllegalStateException.
     */
    private @Nullable PaymentMethodProvider getProvider(PaymentProvider provider) {
        var providers = applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values()
            .stream()
            .collect(Collectors.toMap(p -> p.getProvider().name(), Function.identity()));
        // Returns null when no bean reports this provider's name, which each caller turns into an
        // input error.
        return providers.get(provider.name());
    }

    private String buildNotifyUrl(PaymentSession paymentSession, ServerWebExchange exchange) {
        // The base URL comes from the incoming request, so the callback address matches the
        // external host the customer used.
        var baseUrl = externalUrlSupplier.getURL(exchange.getRequest());
        // Appends the fixed API prefix, then payment-sessions, the session code and callback as
        // separate path segments.
        return UriComponentsBuilder.fromUriString(baseUrl.toString())
            .path("/apis/api.ecommerce.halo.run/v1alpha1")
            .pathSegment("payment-sessions", paymentSession.getSessionCode(), "callback")
            .toUriString();
    }

    // Only path, query and fragment of the given URL are kept; the host is always our own
    @Nullable
    private String buildReturnUrl(@Nullable String returnUrl, ServerWebExchange exchange) {
        // Null passes through, so the context gets no return URL.
        if (returnUrl == null) {
            return null;
        }
        var baseUrl = externalUrlSupplier.getURL(exchange.getRequest());
        // URI.create throws IllegalArgumentException for a malformed string; a value like
        // "/orders/7?tab=pay#top" keeps "/orders/7", "tab=pay" and "top".
        var returnUri = URI.create(returnUrl);
        return UriComponentsBuilder.fromUriString(baseUrl.toString())
            .path(returnUri.getPath())
            .query(returnUri.getQuery())
            .fragment(returnUri.getFragment())
            .toUriString();
    }

    /**
     * PENDING, FAILED and EXPIRED sessions may still change at the gateway, so they are the only
     * ones a sync queries.
     */
    private static boolean needsSync(PaymentSession session) {
        return PaymentSession.PaymentSessionStatus.PENDING.equals(session.getStatus())
            || PaymentSession.PaymentSessionStatus.FAILED.equals(session.getStatus())
            || PaymentSession.PaymentSessionStatus.EXPIRED.equals(session.getStatus());
    }

    private String buildPaymentDescription(List<OrderItem> orderItems) {
        // Throws IllegalArgumentException on an empty list; inside the zip or map callers this
        // becomes an error signal.
        Assert.notEmpty(orderItems, "Order items must not be empty");
        var firstTitle = orderItems.getFirst().getItemTitle();
        if (orderItems.size() == 1) {
            return firstTitle;
        }
        // The quantity sum includes the first item, so a "Shirt" with quantity 2 and a "Hat" with
        // quantity 1 give "Shirt 等3件商品".
        var totalQuantity = orderItems.stream().mapToInt(OrderItem::getQuantity).sum();
        return firstTitle + " 等" + totalQuantity + "件商品";
    }
}
