/*
 * Backs the admin order screens: fetching one order with its items and customer, paging orders by
 * optional filters, and manually marking an order paid. Reads go through OrderRepository,
 * OrderItemRepository and CustomerService, and the paged path batches item and customer lookups
 * per page instead of per order. The mark-as-paid path validates the order, then runs a
 * conditional payment-status update and the cancellation of still-open payment sessions together
 * in one transaction. The clock that decides which sessions count as open can be replaced through
 * setClock.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.data.relational.core.query.Criteria.where;
import static org.springframework.data.relational.core.query.Query.query;
import static run.halo.app.ecommerce.service.mapper.OrderViewMapper.toAdminOrderResponse;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.Order.OrderStatus;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.PaymentSession.PaymentSessionStatus;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final TransactionalOperator transactionalOperator;

    private final R2dbcEntityTemplate entityTemplate;

    private final CustomerService customerService;

    /**
     * Non-final so setClock can swap it; it is used only to compare payment-session expiry times.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public Mono<AdminOrderResponse> getOrderById(Long orderId) {
        // A missing order fails with NotFoundException, but a customer NotFoundException becomes a
        // null customer in the response; items and customer are loaded in parallel by Mono.zip. If
        // the customer lookup completes empty instead of erroring, zip emits nothing, and so does
        // this method.
        return orderRepository.findById(orderId)
            .switchIfEmpty(Mono.error(new NotFoundException("Order not found: " + orderId)))
            .flatMap(order -> Mono.zip(
                orderItemRepository.findAllByOrderId(order.getId()).collectList(),
                getCustomer(order.getCustomerId()).map(Optional::of)
                    .onErrorReturn(NotFoundException.class, Optional.empty()),
                (items, customer) -> OrderViewMapper.toAdminOrderResponse(order, items,
                    customer.orElse(null))
            ));
    }

    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable) {
        var adminQuery = buildAdminQuery(query);
        // The page query applies the pageable's offset, size and sort, and the count query reuses
        // the same criteria without paging. getPage subscribes to the count only when the total
        // cannot be inferred from the fetched slice, such as when the page is full.
        return entityTemplate.select(adminQuery.with(pageable), Order.class)
            .collectList()
            .flatMap(orders -> ReactivePageableExecutionUtils.getPage(orders, pageable,
                entityTemplate.count(adminQuery, Order.class)
            ))
            .flatMap(page -> {
                // An empty page needs no related lookups, so it is mapped straight through with no
                // items and no customer.
                if (page.isEmpty()) {
                    return Mono.just(
                        page.map(order -> toAdminOrderResponse(order, List.of(), null))
                    );
                }

                // query related data
                var orderIds = page.stream()
                    .map(Order::getId)
                    .collect(Collectors.toSet());
                var customerIds = page.stream()
                    .map(Order::getCustomerId)
                    .collect(Collectors.toSet());

                // Items for every order on the page come from one query grouped by order id, and
                // customers come from one batch call keyed by id. The per-order mapping below is
                // therefore just map lookups.
                var orderItemsMap = orderIds.isEmpty()
                    ? Mono.just(Map.<Long, Collection<OrderItem>>of())
                    : orderItemRepository.findAllByOrderIdIn(orderIds)
                    .collectMultimap(OrderItem::getOrderId);

                var customerMap = customerIds.isEmpty()
                    ? Mono.just(Map.<Long, CustomerResponse>of())
                    : listCustomers(customerIds)
                    .collectMap(CustomerResponse::id);

                return Mono.zip(orderItemsMap, customerMap)
                    .map(tuple -> {
                        var orderItemsMapResult = tuple.getT1();
                        var customerMapResult = tuple.getT2();
                        return page.map(order -> {
                            // Orders with no stored items get an empty list, and orders whose
                            // customer was not returned get a null customer.
                            var items = orderItemsMapResult.getOrDefault(order.getId(), List.of());
                            var customer = customerMapResult.get(order.getCustomerId());
                            return toAdminOrderResponse(order, items, customer);
                        });
                    });
            });
    }

    @Override
    public Mono<Void> markOrderAsPaid(Long orderId) {
        // Checks run in order: the order must exist, its payment status must be PENDING or
        // AUTHORIZING, and it must have at least one item. Each failure ends with its own error
        // before anything is written.
        return orderRepository.findById(orderId)
            .switchIfEmpty(
                Mono.error(() -> new NotFoundException("Order not found: " + orderId))
            )
            .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus())
                || Order.OrderPaymentStatus.AUTHORIZING.equals(o.getPaymentStatus())
            )
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "Only pending payment orders can be marked as paid"
                )
            ))
            .flatMap(order -> orderItemRepository.findAllByOrderId(order.getId())
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
                .switchIfEmpty(
                    Mono.error(() -> new ServerWebInputException("Order has no items"))
                )
                .flatMap(items -> completeManualPayment(order))
            );
    }

    private Mono<Void> completeManualPayment(Order order) {
        Mono<Void> updateOrder = updatePaymentStatus(
            order.getId(), OrderPaymentStatus.PAID, List.of(
                OrderPaymentStatus.PENDING, OrderPaymentStatus.AUTHORIZING
            )
        );
        var cancelSessions = cancelOpenPaymentSessions(order.getId());
        // Mono.when subscribes to the status update and the session cancellation together and
        // completes when both do; wrapping it with the transactional operator makes either failure
        // roll back both writes.
        return Mono.when(updateOrder, cancelSessions)
            .then()
            .as(transactionalOperator::transactional);
    }

    private Mono<Void> updatePaymentStatus(Long orderId, OrderPaymentStatus newPaymentStatus,
        List<OrderPaymentStatus> previousPaymentStatus) {
        // These assertions throw IllegalArgumentException at call time, before any Mono is built.
        Assert.notEmpty(previousPaymentStatus, "Previous statuses must not be empty");
        Assert.isTrue(!previousPaymentStatus.contains(newPaymentStatus),
            "New status must be different from previous statuses");

        // The update matches only while the order is OPEN and its payment status is still one of
        // the expected previous values. A concurrent change or a closed order therefore gives zero
        // affected rows, which is turned into an error; for example, moving to PAID from PENDING
        // or AUTHORIZING fails if another request has already set it to PAID.
        return entityTemplate.update(Order.class)
            .matching(query(
                where("id").is(orderId)
                    .and("status").is(OrderStatus.OPEN)
                    .and("paymentStatus").in(previousPaymentStatus)
            ))
            .apply(Update.update("paymentStatus", newPaymentStatus))
            .filter(affectedRows -> affectedRows > 0)
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "Failed to update order status, it may have been changed"
                )
            ))
            .then();
    }

    private Mono<Void> cancelOpenPaymentSessions(Long orderId) {
        // Only PENDING sessions whose expiry is still in the future by the current clock are
        // cancelled. Expired ones are left as they are, and matching no rows is not an error.
        return entityTemplate.update(PaymentSession.class)
            .matching(query(
                where("order_id").is(orderId)
                    .and("status")
                    .in(List.of(PaymentSessionStatus.PENDING))
                    .and("expire_at").greaterThan(clock.instant())
            ))
            .apply(Update.update("status", PaymentSession.PaymentSessionStatus.CANCELLED))
            .then();
    }

    /**
     * Package-private, so code in the same package can fix the time used for session expiry.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Each supplied filter adds one criterion, and Criteria.from joins them with AND. A blank
     * keyword, a null customer id and null or empty status lists are skipped, so an all-empty
     * query matches every order.
     */
    private Query buildAdminQuery(AdminOrderQuery query) {
        var keyword = query.keyword();
        var criteria = new ArrayList<Criteria>();

        if (StringUtils.hasText(keyword)) {
            // The keyword is a contains match on the order code; for example, "A12" becomes the
            // pattern %A12%.
            criteria.add(where("orderCode").like("%" + keyword + "%"));
        }

        if (query.customerId() != null) {
            criteria.add(where("customerId").is(query.customerId()));
        }

        if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
            criteria.add(where("paymentStatus").in(query.paymentStatuses()));
        }

        if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
            criteria.add(where("fulfillmentStatus").in(query.fulfillmentStatuses()));
        }

        if (!CollectionUtils.isEmpty(query.refundStatuses())) {
            criteria.add(where("refundStatus").in(query.refundStatuses()));
        }

        return query(Criteria.from(criteria));
    }

    private Flux<CustomerResponse> listCustomers(Collection<Long> customerIds) {
        return customerService.findAllByIds(customerIds)
            .map(CustomerResponse::toResponse);
    }

    private Mono<CustomerResponse> getCustomer(Long customerId) {
        return customerService.findById(customerId)
            .map(CustomerResponse::toResponse);
    }
}
