/*
 * Places, reads and updates a customer's orders through reactive repositories. Order creation
 * first checks that each requested variant and its product are published and resolves an optional
 * shipping address. Then, inside one transaction, it deducts stock, saves the order under a
 * generated code and saves one item per variant, and maps the result to a response. Lookups, the
 * ownership check, paging and the received transition all filter by customer id, so another
 * customer's order yields a not-found error, false, or no row. Paging counts the matching orders
 * and loads the items for a whole page in one batch query.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Order.OrderFulfillmentStatus;
import run.halo.app.ecommerce.entity.Order.OrderPaymentStatus;
import run.halo.app.ecommerce.entity.Order.OrderShippingAddress;
import run.halo.app.ecommerce.entity.Order.OrderStatus;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

@Service
@Slf4j
@RequiredArgsConstructor
class OrderServiceImpl implements OrderService {

    private final ProductVariantRepository productVariantRepository;
    private final ProductRepository productRepository;
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final UserAddressRepository userAddressRepository;
    private final UserAddressService userAddressService;
    private final TransactionalOperator transactionalOperator;
    private final R2dbcEntityTemplate entityTemplate;
    /**
     * This field is built inline rather than injected: Lombok's required-args constructor only
     * takes final fields that have no initializer.
     */
    private final OrderCodeGenerator orderCodeGenerator = new UuidOrderCodeGenerator();

    @Override
    public Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context) {
        // Keys the verified checkout items by variant id. The variant ids must be distinct,
        // because Collectors.toMap throws IllegalStateException on a duplicate key.
        var productVariantItemMap = context.getItems().stream()
            .collect(
                Collectors.toMap(VerifiedCheckoutItem::getProductVariantId, Function.identity())
            );
        // This errors before any write unless every requested variant exists and is published.
        // Each looked-up variant is therefore present in variantMap later on.
        return fetchPublishedProductVariants(productVariantItemMap.keySet())
            .flatMap(variantMap -> {
                var productIds = variantMap.values().stream()
                    .map(ProductVariant::getProductId)
                    .collect(Collectors.toSet());
                // Several variants can share a product, so the set holds one id per product. For
                // example, variants 11 and 12 of product 5 give {5}.
                var getProducts = fetchPublishedProducts(productIds);

                // Resolve shipping address
                var getShippingAddress = resolveShippingAddress(customerId, context)
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());

                // Wrapping the address in Optional with an empty default keeps Mono.zip from
                // completing empty when no shipping is needed.
                return Mono.zip(getProducts, Mono.just(variantMap), getShippingAddress);
            })
            .flatMap(tuple3 -> {
                var productMap = tuple3.getT1();
                var productVariantMap = tuple3.getT2();
                var shippingAddress = tuple3.getT3();

                // Stock is deducted before the order row is saved. Because both run inside the
                // transactional operator, a failed deduction or save rolls the whole chain back.
                var reserveStocks =
                    reserveStocks(productVariantItemMap, productVariantMap);

                // Create order and order items
                return reserveStocks.then(
                    createOrder(customerId, context, shippingAddress.orElse(null))
                        .flatMap(order ->
                            createOrderItems(order, productVariantItemMap, productVariantMap,
                                productMap)
                                .collectList()
                                .zipWith(Mono.just(order))
                        )
                )
                    .as(transactionalOperator::transactional);
            })
            .map(tuple2 -> {
                List<OrderItem> orderItems = tuple2.getT1();
                Order order = tuple2.getT2();
                // Maps the saved order and its saved items into the same view that getOrderByCode
                // returns.
                var orderResponse = OrderViewMapper.toUserOrderResponse(order, orderItems);
                return OrderCreateResponse.builder().order(orderResponse).build();
            });
    }

    private Mono<Order> createOrder(Long customerId, CheckoutContext context,
        @Nullable OrderShippingAddress shippingAddress) {
        // Trims the notes and stores null for null or whitespace-only input. For example, "  leave
        // at door " becomes "leave at door", and "   " becomes null.
        String customerNotes = Optional.ofNullable(context.getCustomerNotes()).map(String::trim)
            .filter(Predicate.not(String::isBlank))
            .orElse(null);
        // The order total is the payable amount already computed in the checkout context; it is
        // not recomputed from the items here.
        var payableAmount = context.getCalculateResult().getPayableAmount();
        return orderCodeGenerator.generateCode()
            .map(orderCode -> Order.builder()
                .orderCode(orderCode)
                .customerId(customerId)
                .salesChannelId(context.getSalesChannelId())
                .totalAmount(payableAmount)
                .shippingAddress(shippingAddress)
                .refundStatus(Order.RefundStatus.NONE)
                .paymentStatus(Order.OrderPaymentStatus.PENDING)
                .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
                .customerNotes(customerNotes)
                .build())
            .flatMap(orderRepository::save)
            .retryWhen(Retry.backoff(10, Duration.ofMillis(100))
                .filter(DuplicateKeyException.class::isInstance));
    }

    private Flux<OrderItem> createOrderItems(Order order,
        Map<Long, VerifiedCheckoutItem> productVariantItemMap,
        Map<Long, ProductVariant> productVariantMap,
        Map<Long, Product> productMap) {
        // Builds one item per requested variant. The earlier size checks in the fetch methods
        // guarantee that both map lookups below find an entry.
        List<OrderItem> orderItems = productVariantItemMap
            .entrySet()
            .stream()
            .map(entry -> {
                var productVariantId = entry.getKey();
                var item = entry.getValue();
                var productVariant = productVariantMap.get(productVariantId);
                var product = productMap.get(productVariant.getProductId());
                // A variant image that is null or blank falls back to the product's cover image.
                String imageUrl = Optional.ofNullable(productVariant.getImageUrl())
                    .filter(Predicate.not(String::isBlank))
                    .orElse(product.getCoverImageUrl());
                return OrderItem.builder()
                    .orderId(order.getId())
                    .productVariantId(productVariantId)
                    .productId(productVariant.getProductId())
                    .unitPrice(item.getPrice())
                    .quantity(item.getQuantity())
                    .itemTitle(product.getTitle())
                    .itemImageUrl(imageUrl)
                    .productVariantSnapshot(buildProductVariantSnapshot(productVariant))
                    .build();
            })
            .toList();
        // Saves the item rows only after the order has been saved, because each item carries the
        // order's generated id.
        return orderItemRepository.saveAll(orderItems);
    }

    private Mono<Void> reserveStocks(Map<Long, VerifiedCheckoutItem> productVariantItemMap,
        Map<Long, ProductVariant> productVariantMap) {
        // flatMap issues the deductions concurrently. The first error cancels the rest and fails
        // the Mono.
        return Flux.fromIterable(productVariantItemMap.entrySet())
            .flatMap(entry -> {
                var productVariantId = entry.getKey();
                var item = entry.getValue();
                var productVariant = productVariantMap.get(productVariantId);
                // Variants whose trackInventory is null or false are skipped and never touch
                // stock.
                if (!Boolean.TRUE.equals(productVariant.getTrackInventory())) {
                    return Mono.empty();
                }
                // The update reports the affected rows. Zero rows is treated as insufficient
                // stock. For example, a request for 3 units fails when the repository update
                // changes no row.
                return productVariantRepository.deductStock(productVariantId,
                        item.getQuantity())
                    .filter(affectedRows -> affectedRows > 0)
                    .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                        "Insufficient stock for product variant: " + productVariantId)));
            })
            .then();
    }

    @Override
    public Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode) {
        // A missing order and an order owned by someone else produce the same input error.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Order not found or does not belong to the customer: %s".formatted(orderCode))))
            .flatMap(o -> orderItemRepository.findAllByOrderId(o.getId())
                .collectList()
                .map(items -> OrderViewMapper.toUserOrderResponse(o, items)));
    }

    @Override
    public Mono<Boolean> isOrderOwnedByCustomer(Long customerId, String orderCode) {
        // Guarantees a value, so callers always receive true or false rather than an empty Mono.
        return orderRepository.existsByOrderCodeAndCustomerId(orderCode, customerId)
            .defaultIfEmpty(false);
    }

    @Override
    public Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId,
        OrderUcQuery query,
        Pageable pageable) {
        // The same criteria feed both the paged select and the unpaged count, so the total matches
        // the filter.
        var q = buildQuery(customerId, query);
        return entityTemplate.select(q.with(pageable), Order.class)
            .collectList()
            .flatMap(orders -> {
                var getCount = entityTemplate.count(q, Order.class);
                // ReactivePageableExecutionUtils subscribes to the count query only when the page
                // contents cannot determine the total. One example is a full page.
                return ReactivePageableExecutionUtils.getPage(orders, pageable, getCount);
            })
            .flatMap(page -> {
                var orderIds = page.stream()
                    .map(Order::getId)
                    .collect(Collectors.toSet());
                // Loads the items for every order on the page in one IN query, then groups them by
                // order id.
                return orderItemRepository.findAllByOrderIdIn(orderIds)
                    .collectMultimap(OrderItem::getOrderId)
                    .map(orderToItemsMap -> page.map(order -> {
                        // An order with no items has no multimap entry, so get returns null here.
                        Collection<OrderItem> orderItems = orderToItemsMap.get(order.getId());
                        return OrderViewMapper.toUserOrderResponse(order, orderItems);
                    }));
            });
    }

    @Override
    public Mono<Void> markOrderAsReceived(Long customerId, String orderCode) {
        // The first switchIfEmpty sits before the filter, so it fires only when no order matches
        // code and customer. The second one reports a state that is not allowed.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException(
                    "Order not found or does not belong to the customer: " + orderCode
                ))
            )
            .filter(
                order -> OrderFulfillmentStatus.FULFILLED.equals(order.getFulfillmentStatus()) &&
                    OrderPaymentStatus.PAID.equals(order.getPaymentStatus()) &&
                    OrderStatus.OPEN.equals(order.getStatus())
            )
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Only paid and shipped orders can be marked as received: " + orderCode
            )))
            .doOnNext(order -> order.setStatus(OrderStatus.ARCHIVED))
            .flatMap(orderRepository::save)
            .then();
    }

    /**
     * Keeps only published variants. Comparing the map size with the requested id count turns any
     * missing or unpublished id into one error. For example, ids {1,2,3} with variant 3 in draft
     * give a size of 2, which is not 3, so the call errors. An empty id set passes with an empty
     * map.
     */
    private Mono<Map<Long, ProductVariant>> fetchPublishedProductVariants(
        Set<Long> productVariantIds) {
        return productVariantRepository.findAllById(productVariantIds)
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .collectMap(ProductVariant::getId, Function.identity())
            .filter(l -> l.size() == productVariantIds.size())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "One or more product variants not found or not available"))
            );
    }

    /**
     * This applies the same rule as the variant fetch, one level up. Every product behind the
     * chosen variants must exist and be published.
     */
    private Mono<Map<Long, Product>> fetchPublishedProducts(Set<Long> productIds) {
        return productRepository.findAllById(productIds)
            .filter(p -> Product.ProductStatus.PUBLISHED.equals(p.getStatus()))
            .collectMap(Product::getId, Function.identity())
            .filter(m -> m.size() == productIds.size())
            .switchIfEmpty(Mono.error(
                    () -> new ServerWebInputException("One or more Products not found or not available")
                )
            );
    }

    private Mono<OrderShippingAddress> resolveShippingAddress(Long customerId,
        CheckoutContext context) {
        // If no shipping is required, return empty address
        if (!Boolean.TRUE.equals(context.getIsShippingRequired())) {
            log.debug("No shipping required for the order, skipping address resolution");
            return Mono.empty();
        }
        // The context is read only on subscription. The branches are tried in order: a saved
        // address id, then a new address to create, then an address converted without saving.
        return Mono.defer(() -> {
                var addressId = context.getSelectedAddressId();
                if (addressId != null) {
                    log.debug("Resolving shipping address with id: {}", addressId);
                    // Scoping by customer id keeps an order from using another customer's saved
                    // address; a miss raises NotFoundException.
                    return userAddressRepository.findByIdAndCustomerId(addressId,
                            customerId)
                        .switchIfEmpty(Mono.error(
                            () -> new NotFoundException("Shipping address not found: " + addressId)
                        ));
                }
                var address = context.getUserAddress();
                if (address == null) {
                    return Mono.error(new ServerWebInputException(
                        "Shipping address is required for physical products"));
                }
                if (Boolean.TRUE.equals(context.getSaveAsNewAddress())) {
                    log.debug("Creating new shipping address for customer: {}", customerId);
                    return userAddressService.create(address, customerId);
                }
                return userAddressService.convertAndResolve(address, customerId);
            })
            .map(OrderServiceImpl::toShippingAddress);
    }

    /**
     * Copies the variant's identifiers, spec values and shipping dimensions, so an order item
     * keeps the variant as it was when ordered.
     */
    private static OrderItem.ProductVariantSnapshot buildProductVariantSnapshot(
        ProductVariant variant) {
        return OrderItem.ProductVariantSnapshot.builder()
            .productVariantId(variant.getId())
            .skuCode(variant.getSkuCode())
            .barcode(variant.getBarcode())
            .imageUrl(variant.getImageUrl())
            .specValues(variant.getSpecValues())
            .shippingRequired(variant.getIsShippingRequired())
            .weightG(variant.getWeightG())
            .lengthMm(variant.getLengthMm())
            .widthMm(variant.getWidthMm())
            .heightMm(variant.getHeightMm())
            .build();
    }

    private static OrderShippingAddress toShippingAddress(UserAddress address) {
        return OrderShippingAddress.builder()
            .firstName(address.getFirstName())
            .lastName(address.getLastName())
            .contactPhone(address.getContactPhone())
            .province(address.getProvince())
            .provinceCode(address.getProvinceCode())
            .city(address.getCity())
            .cityCode(address.getCityCode())
            .district(address.getDistrict())
            .districtCode(address.getDistrictCode())
            .streetAddress(address.getStreetAddress())
            .postalCode(address.getPostalCode())
            .build();
    }

    /**
     * Untracked variants always pass. Tracked ones need a non-null stock of at least the requested
     * quantity: stock 5 allows 5 units but not 6.
     */
    private static boolean hasSufficientStock(ProductVariant productVariant,
        int requestedQuantity) {
        if (!Boolean.TRUE.equals(productVariant.getTrackInventory())) {
            return true;
        }
        Integer stock = productVariant.getStock();
        return stock != null && stock >= requestedQuantity;
    }

    /**
     * Only an explicit TRUE counts as physical; a null flag counts as not requiring shipping.
     */
    private static boolean isPhysicalProductVariant(ProductVariant productVariant) {
        return Boolean.TRUE.equals(productVariant.getIsShippingRequired());
    }

    private Query buildQuery(Long customerId, OrderUcQuery query) {
        var criteria = new ArrayList<Criteria>();
        // The customer filter is always present, and the optional filters are ANDed onto it.
        criteria.add(Criteria.where("customerId").is(customerId));
        if (StringUtils.hasText(query.keyword())) {
            // The keyword is wrapped for a substring match. For example, "A1" becomes "%A1%" and
            // matches any code that contains A1.
            criteria.add(Criteria.where("orderCode").like("%" + query.keyword() + "%"));
        }
        // Each status filter is added only when its collection is non-null and non-empty. An empty
        // list therefore means no filter, not "match nothing".
        if (!CollectionUtils.isEmpty(query.statuses())) {
            criteria.add(Criteria.where("status").in(query.statuses()));
        }
        if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
            criteria.add(Criteria.where("paymentStatus").in(query.paymentStatuses()));
        }
        if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
            criteria.add(Criteria.where("fulfillmentStatus").in(query.fulfillmentStatuses()));
        }
        return Query.query(Criteria.from(criteria));
    }
}
