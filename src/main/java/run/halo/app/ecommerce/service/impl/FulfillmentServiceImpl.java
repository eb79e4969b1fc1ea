/*
 * Records shipments against an order's items and reads them back for console and customer views.
 * createFulfillment first checks the order status and the requested items. Then, inside one
 * reactive transaction, it increments each order item's fulfilled quantity and recomputes the
 * order-level status from the totals. It then hands the request to the matching provider service
 * and saves the fulfillment with its items and labels. The listing methods load an order's
 * fulfillments, fetch their items and labels in two batched queries, and join them in memory by
 * fulfillment id. Quantity increments and status writes check affected rows, so a failed
 * conditional update becomes an input error that undoes the transaction.
 */
package run.halo.app.ecommerce.service.impl;

import static run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus.FULFILLED;
import static run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus.PENDING;
import static run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus.PROCESSING;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.fulfillment.FulfillmentProvider;
import run.halo.app.ecommerce.fulfillment.FulfillmentProviderService;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentLabelRepository;
import run.halo.app.ecommerce.repository.FulfillmentMethodRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.mapper.FulfillmentViewMapper;

/**
 * Spring bean implementing FulfillmentService; Lombok builds a constructor over the final fields,
 * so every collaborator below is injected.
 */
@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final FulfillmentRepository fulfillmentRepository;

    private final FulfillmentItemRepository fulfillmentItemRepository;

    private final FulfillmentLabelRepository fulfillmentLabelRepository;

    private final OrderItemRepository orderItemRepository;

    private final OrderRepository orderRepository;

    private final FulfillmentMethodRepository fulfillmentMethodRepository;

    /**
     * Every provider service bean lands in this list; createFulfillmentAndItems takes the first
     * one whose getProvider equals the requested provider, so list order decides if two match.
     */
    private final List<FulfillmentProviderService> fulfillmentProviderServices;

    /**
     * A fresh TransactionalOperator is built from this on each createFulfillment call to wrap the
     * reserve, status and save steps together.
     */
    private final ReactiveTransactionManager txManager;

    @Override
    public Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId, FulfillmentRequest request) {
        // Only orders whose fulfillment status is PENDING or PROCESSING pass; a FULFILLED order
        // and a missing order both end in the same input error.
        return orderRepository.findById(orderId)
            .filter(order -> PENDING.equals(order.getFulfillmentStatus())
                || PROCESSING.equals(order.getFulfillmentStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Only orders with pending or processing fulfillment status can be fulfilled")))
            .flatMap(order -> {
                // 校验传入的明细，订单项必须存在且属于当前订单
                var orderItemIds = request.items().stream()
                    .map(FulfillmentRequest.FulfillmentItemRequest::orderItemId)
                    .collect(Collectors.toSet());
                // Ids are gathered into a set, so a repeated id shrinks it: order items 7, 7 and 9
                // give a set of size 2 against a list of 3 and are rejected before any query.
                if (orderItemIds.size() != request.items().size()) {
                    return Mono.error(new ServerWebInputException(
                        "Duplicate order item IDs in fulfillment request"));
                }
                // The lookup is scoped to this order, so an id that belongs to another order or
                // does not exist is simply absent; the map then has fewer entries than requested
                // ids and the filter turns that into an error.
                return orderItemRepository.findAllByOrderIdAndIdIn(orderId, orderItemIds)
                    .collectMap(OrderItem::getId)
                    .filter(map -> Objects.equals(orderItemIds.size(), map.size()))
                    .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                        "Some order items not found for fulfillment")))
                    // todo check all items use same fulfillment method
                    .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                        "All order items must use the specified fulfillment method")))
                    .flatMap(orderItemMap -> {
                        // 第一步：预占已履约数量（带并发约束）
                        var reserveFulfilledItems = Flux.fromIterable(request.items())
                            .flatMap(itemRequest -> {
                                // The size check above guarantees each requested id has an entry,
                                // so the order item is present here.
                                var orderItem = orderItemMap.get(itemRequest.orderItemId());
                                return reserveFulfilledItems(itemRequest, orderItem);
                            })
                            .then();

                        // 第二步：在所有占位成功后，写入履约单与明细
                        var createFulfillmentAndItems =
                            createFulfillmentAndItems(request, order, orderItemMap);

                        // 第三步：刷新订单级履约状态
                        var refreshOrderStatus = refreshFulfillmentStatus(order);

                        // Steps run in sequence: all reservations, then the status refresh, then
                        // creation. These pipelines are only assembled above and are not
                        // subscribed until here. The refresh therefore reads order items after the
                        // increments and sees the new quantities. An error in any later step, such
                        // as an unknown provider, rolls back the increments.
                        var tx = TransactionalOperator.create(txManager);
                        return reserveFulfilledItems.then(refreshOrderStatus)
                            .then(createFulfillmentAndItems)
                            .as(tx::transactional);
                    });
            });
    }

    @Override
    public Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId) {
        // Fulfillments are collected first so their ids drive one items query and one labels query
        // instead of a query per fulfillment.
        return fulfillmentRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMapMany(fulfillments -> {
                    var fulfillmentIds = fulfillments.stream()
                        .map(Fulfillment::getId)
                        .collect(Collectors.toSet());

                    var getLabels = fulfillmentLabelRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                        .collectMultimap(FulfillmentLabel::getFulfillmentId);
                    var getItems = fulfillmentItemRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                        .collectMultimap(FulfillmentItem::getFulfillmentId);

                    // The two grouped lookups are zipped, and each fulfillment gets its own items
                    // and labels; one with nothing in a group receives an empty list rather than
                    // being dropped.
                    return Mono.zip(getLabels, getItems, (labelMap, itemMap) -> {
                            return fulfillments.stream()
                                .map(fulfillment -> {
                                    var items = itemMap.getOrDefault(fulfillment.getId(), List.of());
                                    var labels = labelMap.getOrDefault(fulfillment.getId(), List.of());
                                    return FulfillmentViewMapper.toConsoleResponse(fulfillment, items, labels);
                                });
                        })
                        .flatMapMany(Flux::fromStream);
                }
            );
    }

    /**
     * The order is matched on code and customer id together, so asking for another customer's
     * order gives the same error as a nonexistent code. After that the flow mirrors listByOrderId
     * but maps to the customer-facing view.
     */
    @Override
    public Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // First verify the order exists and belongs to the customer
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Order not found or does not belong to you")))
            .flatMapMany(order -> fulfillmentRepository.findAllByOrderId(order.getId()))
            .collectList()
            .flatMapMany(fulfillments -> {
                var fulfillmentIds = fulfillments.stream()
                    .map(Fulfillment::getId)
                    .collect(Collectors.toSet());

                var getLabels = fulfillmentLabelRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                    .collectMultimap(FulfillmentLabel::getFulfillmentId);
                var getItems = fulfillmentItemRepository.findAllByFulfillmentIdIn(fulfillmentIds)
                    .collectMultimap(FulfillmentItem::getFulfillmentId);

                return Mono.zip(getLabels, getItems, (labelMap, itemMap) -> {
                        return fulfillments.stream()
                            .map(fulfillment -> {
                                var items = itemMap.getOrDefault(fulfillment.getId(), List.of());
                                var labels = labelMap.getOrDefault(fulfillment.getId(), List.of());
                                return FulfillmentViewMapper.toUcResponse(fulfillment, items, labels);
                            });
                    })
                    .flatMapMany(Flux::fromStream);
            });
    }

    @Override
    public Flux<FulfillmentItem> listItems(Long fulfillmentId) {
        return fulfillmentItemRepository.findAllByFulfillmentId(fulfillmentId);
    }

    /**
     * Batched lookup returning one flat stream for many fulfillments; each item carries its
     * fulfillment id for grouping.
     */
    @Override
    public Flux<FulfillmentItem> listItems(Collection<Long> fulfillmentIds) {
        return fulfillmentItemRepository.findAllByFulfillmentIdIn(fulfillmentIds);
    }

    /**
     * Checks the request against the quantity still open on the order item loaded earlier, then
     * increments the stored fulfilled quantity. A null fulfilled quantity counts as zero. Example:
     * quantity 5 with 3 fulfilled leaves 2, so a request for 3 fails before any write while 2
     * proceeds. The increment yields an affected-row count, and zero rows are reported as a failed
     * reservation, which aborts the surrounding transaction.
     */
    private Mono<Void> reserveFulfilledItems(FulfillmentRequest.FulfillmentItemRequest request,
        OrderItem orderItem) {
        // 校验剩余可履约数量
        var fulfilledQuantity = Optional.ofNullable(orderItem.getFulfilledQuantity()).orElse(0);
        var remaining = orderItem.getQuantity() - fulfilledQuantity;
        if (request.quantity() > remaining) {
            return Mono.error(new ServerWebInputException(
                "Cannot fulfill more than remaining quantity"));
        }

        // 原子增加已履约数量
        return orderItemRepository.incrementFulfilledQuantity(
                orderItem.getId(), request.quantity()
            )
            .filter(affectedRows -> affectedRows > 0)
            .switchIfEmpty(Mono.error(
                new ServerWebInputException(
                    "Failed to reserve fulfillment quantity, may have been over-fulfilled")
            ))
            .then();
    }

    /**
     * Picks the provider service, using MANUAL when the request names none. It lets that service
     * process a context holding the request, the unsaved fulfillment, the order items and two
     * empty mutable lists. Whatever those lists hold once processing completes is saved under the
     * new fulfillment's id.
     */
    private Mono<FulfillmentConsoleResponse> createFulfillmentAndItems(
        FulfillmentRequest request, Order order, Map<Long, OrderItem> orderItemMap) {
        var provider = Optional.ofNullable(request.provider())
            .orElse(FulfillmentProvider.MANUAL);
        var fulfillmentProvider = fulfillmentProviderServices.stream()
            .filter(p -> Objects.equals(provider, p.getProvider()))
            .findFirst()
            .orElse(null);
        if (fulfillmentProvider == null) {
            return Mono.error(new ServerWebInputException(
                "No fulfillment provider found for provider: " + provider));
        }

        // The type comes from the chosen provider service, and each new fulfillment starts as
        // PENDING.
        var fulfillmentToSave = Fulfillment.builder()
            .orderId(order.getId())
            .type(fulfillmentProvider.getType())
            .status(Fulfillment.FulfillmentStatus.PENDING)
            .build();

        FulfillmentProviderService.FulfillmentContext fulfillmentContext =
            FulfillmentProviderService.FulfillmentContext.builder()
                .request(request)
                .fulfillment(fulfillmentToSave)
                .fulfillmentItems(new ArrayList<>())
                .fulfillmentLabels(new ArrayList<>())
                .orderItemMap(orderItemMap)
                .build();

        // Mono.defer delays building the save pipeline until process has completed, so the item
        // and label lists are read only after the provider has had its turn with them.
        return fulfillmentProvider.process(fulfillmentContext)
            .then(Mono.defer(() ->
                fulfillmentRepository.save(fulfillmentToSave)
                    .flatMap(fulfillment -> {
                        // Each item is stamped with the generated fulfillment id before saving. An
                        // empty list is filtered out so saveAll is skipped. The trailing
                        // collectList turns that empty result back into an empty list, so the zip
                        // below still emits instead of completing empty.
                        var saveItems = Flux.fromIterable(
                                fulfillmentContext.fulfillmentItems()
                            )
                            .doOnNext(item -> item.setFulfillmentId(fulfillment.getId()))
                            .collectList()
                            .filter(Predicate.not(Collection::isEmpty))
                            .flatMapMany(fulfillmentItemRepository::saveAll)
                            .collectList();

                        // Labels follow the same stamping and empty-list handling as items.
                        var saveLabels = Flux.fromIterable(
                                fulfillmentContext.fulfillmentLabels()
                            )
                            .doOnNext(label -> label.setFulfillmentId(fulfillment.getId()))
                            .collectList()
                            .filter(Predicate.not(Collection::isEmpty))
                            .flatMapMany(fulfillmentLabelRepository::saveAll)
                            .collectList();

                        // The response is built from what saveAll returned rather than from the
                        // in-memory entities.
                        return Mono.zip(saveItems, saveLabels,
                            (items, labels) -> FulfillmentViewMapper.toConsoleResponse(
                                fulfillment, items, labels)
                        );
                    })
            ));
    }

    /**
     * Recomputes the order-level status from all of the order's items. Null quantities are skipped
     * in both sums, which counts them as zero. An order with no items gets no write.
     */
    private Mono<Void> refreshFulfillmentStatus(Order order) {
        var orderId = order.getId();
        return orderItemRepository.findAllByOrderId(orderId)
            .collectList()
            .flatMap(items -> {
                if (items.isEmpty()) {
                    return Mono.empty();
                }

                // 计算总订单数量、已履约数量
                var totalQuantity = items.stream()
                    .map(OrderItem::getQuantity)
                    .filter(Objects::nonNull)
                    .mapToInt(Integer::intValue)
                    .sum();
                var fulfilled = items.stream()
                    .map(OrderItem::getFulfilledQuantity)
                    .filter(Objects::nonNull)
                    .mapToInt(Integer::intValue)
                    .sum();

                // 根据是否部分履约设置 FulfillmentStatus
                var nextStatus = determineFulfillmentStatus(totalQuantity, fulfilled);
                // The computed status is compared with the one on the order loaded at the start,
                // and an equal value skips the write. Otherwise the update also receives that
                // loaded status, and zero affected rows are reported as a concurrent change, which
                // rolls back the whole fulfillment.
                if (nextStatus == order.getFulfillmentStatus()) {
                    return Mono.empty();
                }

                // 更新订单履约状态
                return orderRepository.updateFulfillmentStatus(orderId, nextStatus,
                        order.getFulfillmentStatus()
                    )
                    .filter(affectedRows -> affectedRows > 0)
                    .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                        "Failed to update order fulfillment status, it may have been changed")
                    ))
                    .then();
            });
    }

    /**
     * Example with 10 units ordered: 0 fulfilled gives PENDING, 4 gives PROCESSING and 10 gives
     * FULFILLED; any count at or above the total is FULFILLED.
     */
    private static OrderFulfillmentStatus determineFulfillmentStatus(int totalQuantity,
        int fulfilledQuantity) {
        if (fulfilledQuantity <= 0) {
            return PENDING;
        }
        if (fulfilledQuantity < totalQuantity) {
            return PROCESSING;
        }
        return FULFILLED;
    }
}
