/*
 * Builds and prices checkout contexts for a store, either from one "buy now" item or from a
 * customer's saved cart items. Both paths first check that each product variant and its product
 * exist and are published and that tracked stock covers the quantity. They then generate a context
 * id on a scheduler, decide whether shipping is needed, and run the pricing calculation. Pricing
 * builds per-item price lines, asks the shipping service for fee lines and then sums both into
 * totals on one shared result object. Cleanup deletes the purchased cart items for cart checkouts
 * and then removes the context from the web session.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutItemPayload;
import run.halo.app.ecommerce.model.CheckoutSource;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.ShippingService;

/**
 * Lombok's required-args constructor covers only the four final fields without initializers, so
 * the id generator and scheduler are not injected and always start with the defaults assigned
 * here.
 */
@Service
@RequiredArgsConstructor
@Slf4j
class CheckoutServiceImpl implements CheckoutService {

    private final ProductRepository productRepository;

    private final ProductVariantRepository productVariantRepository;

    private final CartItemRepository cartItemRepository;

    private final ShippingService shippingService;

    /**
     * Supplies the random UUID that becomes each new checkout context's id.
     */
    private final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

    /**
     * Id generation is subscribed on this bounded elastic scheduler rather than on the caller's
     * thread.
     */
    private Scheduler scheduler = Schedulers.boundedElastic();

    @Override
    public Mono<CalculateResult> calculate(
        CheckoutContext context
    ) {
        // Duplicate variant ids across items collapse in the set, so each variant is loaded once.
        Set<Long> productVariantIds = context.getItems()
            .stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());

        // Variants that are not found are simply absent from the map; this overload does not check
        // that every item's variant was found before delegating.
        return productVariantRepository.findAllById(productVariantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantMap -> calculate(
                CheckoutCalculateContext.builder()
                    .checkoutContext(context)
                    .productVariantMap(variantMap)
                    .build()
            ));
    }

    /**
     * Fills one CalculateResult in three steps: item price lines first, then the shipping fee
     * lines, then the totals computed from both.
     */
    @Override
    public Mono<CalculateResult> calculate(
        CheckoutCalculateContext context
    ) {
        var checkoutContext = context.checkoutContext();
        var productVariantMap = context.productVariantMap();
        var result = new CalculateResult();

        List<CalculateResult.ItemPriceDetail> itemDetails = checkoutContext.getItems()
            .stream()
            .map(item -> {
                // Quantity is turned into a BigDecimal so that the subtotals keep the prices'
                // decimal scale.
                var quantity = new BigDecimal(item.getQuantity());
                // A missing, zero or negative original price falls back to the sale price, so such
                // an item shows a discount of zero.
                var originalPrice =
                    Optional.ofNullable(item.getOriginalPrice())
                        .filter(p -> p.signum() > 0)
                        .orElse(item.getPrice());

                var originalSubtotal = originalPrice.multiply(quantity);
                var saleSubtotal = item.getPrice().multiply(quantity);
                // Example: sale price 80, original price 100 and quantity 3 give an original
                // subtotal of 300, a sale subtotal of 240 and a discount of 60.
                var discountAmount = originalSubtotal.subtract(saleSubtotal);
                return CalculateResult.ItemPriceDetail.builder()
                    .productVariantId(item.getProductVariantId())
                    .originalPrice(originalPrice)
                    .salePrice(item.getPrice())
                    .originalSubtotal(originalSubtotal)
                    .saleSubtotal(saleSubtotal)
                    .discountAmount(discountAmount)
                    .quantity(item.getQuantity())
                    .build();
            })
            .toList();

        result.setItemDetails(itemDetails);

        // The shipping service gets the variant map and the finished item lines; its fee lines are
        // only collected when the chain below is subscribed.
        var calculateShippingFee = shippingService.calculate(
            ShippingService.ShippingCalculationContext.builder()
                .checkoutContext(checkoutContext)
                .productVariantMap(productVariantMap)
                .itemDetails(itemDetails)
                .build()
        );

        // Deferred in fromRunnable because it reads the shipping details from the result, and
        // those are set only after the shipping lines have been collected.
        var summarize = Mono.fromRunnable(() -> {
            // Calculate total sale amount
            var saleSubtotal = result.getItemDetails()
                .stream()
                .map(CalculateResult.ItemPriceDetail::saleSubtotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Calculate total original amount
            var originalSubtotal = result.getItemDetails()
                .stream()
                .map(CalculateResult.ItemPriceDetail::originalSubtotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Calculate total discount amount
            // For now, sales discount is the only discount type
            var productDiscountAmount = itemDetails.stream()
                .map(CalculateResult.ItemPriceDetail::discountAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

            // Calculate shipping fee amount
            var shippingFee = result.getShippingDetails()
                .stream()
                .map(CalculateResult.ShippingFeeDetail::shippingFee)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Product sale discounts are the only part that goes into the total discount.
            var totalDiscountAmount = productDiscountAmount;
            // The discount is not subtracted again because the sale subtotal already excludes it;
            // with the example above and a shipping fee of 10, payable is 240 + 10 = 250.
            var payableAmount = saleSubtotal.add(shippingFee);

            result.setSaleTotalAmount(saleSubtotal);
            result.setOriginalTotalAmount(originalSubtotal);
            result.setTotalDiscountAmount(totalDiscountAmount);
            result.setShippingFeeAmount(shippingFee);
            result.setPayableAmount(payableAmount);
        });

        // collectList emits a list even when there are no fee lines, so the shipping details are
        // always set before the totals are summed, and the same result instance is returned.
        return calculateShippingFee
            .collectList()
            .doOnNext(result::setShippingDetails)
            .then(summarize)
            .thenReturn(result);
    }

    /**
     * Chooses how to build the context from the request's source; invalid input is returned as a
     * ServerWebInputException inside the Mono rather than thrown.
     */
    @Override
    public Mono<CheckoutContext> createContext(
        @Nullable Long customerId,
        PrepareCheckoutRequest request
    ) {
        var source = request.source();

        switch (source) {
            case CART -> {
                // Cart items are looked up by owner, so a cart checkout cannot proceed without a
                // customer id; buy-now does not need one.
                if (customerId == null) {
                    return Mono.error(new ServerWebInputException(
                        "Customer id must be provided for cart checkout source."
                    ));
                }
                return createFromCart(customerId, request);
            }
            case BUY_NOW -> {
                return createFromBuyNow(request);
            }
            default -> {
                return Mono.error(new ServerWebInputException(
                    "Unsupported checkout source: " + source
                ));
            }
        }
    }

    /**
     * Deleting the cart items completes before the session is touched; if the deletion fails, the
     * error ends the chain and the session step does not run.
     */
    @Override
    public Mono<Void> cleanUpContext(ServerWebExchange exchange,
        CheckoutContext context) {
        // Only cart-sourced contexts lead to deletions; buy-now contexts skip straight to the
        // session step.
        Mono<Void> cleanUpCartItems = Mono.just(context)
            .filter(c -> CheckoutSource.CART.equals(context.getSource()))
            .flatMap(c -> {
                // Null and non-positive cart item ids are dropped, and if none remain the
                // repository is not called.
                var cartItemIds = c.getItems()
                    .stream()
                    .map(VerifiedCheckoutItem::getCartItemId)
                    .filter(Objects::nonNull)
                    .filter(id -> id > 0)
                    .collect(Collectors.toSet());
                if (cartItemIds.isEmpty()) {
                    return Mono.empty();
                }
                log.debug("Cleaning up cart items with ids: {}", cartItemIds);
                return cartItemRepository.deleteAllById(cartItemIds);
            });

        // Removes the stored checkout context as a side effect once the session has been obtained.
        Mono<WebSession> cleanUpSession =
            exchange.getSession()
                .doOnNext(CheckoutService::removeCheckoutContextFromSession);

        // The session value is discarded, so callers only see completion or an error.
        return cleanUpCartItems.then(cleanUpSession).then();
    }

    /**
     * Checks a single requested variant and its product, then builds a one-item context priced
     * with the variant's current prices.
     */
    private Mono<CheckoutContext> createFromBuyNow(PrepareCheckoutRequest request) {
        var items = request.items();
        // Empty lists and lists with more than one item are both rejected.
        if (items.size() != 1) {
            return Mono.error(new ServerWebInputException(
                "Buy now source must have exactly one checkout item."
            ));
        }

        var item = items.getFirst();

        // Checked up front, so the stock check below always receives a positive quantity.
        if (!isValidId(item.productVariantId()) || !isValidQuantity(item.quantity())) {
            return Mono.error(new ServerWebInputException(
                "Invalid product variant id or quantity for buy now checkout item."
            ));
        }
        // Verify the target product variant and its parent product
        return productVariantRepository.findById(item.productVariantId())
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The product variant with id " + item.productVariantId()
                    + " does not exist or is not available."
            )))
            .filter(variant -> hasSufficientStock(variant, item.quantity()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The product variant with id " + item.productVariantId()
                    + " does not have enough stock."
            )))
            .zipWhen(variant -> productRepository.findById(variant.getProductId())
                .filter(p -> Product.ProductStatus.PUBLISHED.equals(p.getStatus()))
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "The product with id " + variant.getProductId()
                        + " does not exist or is not available."
                )))
            )
            .flatMap(tuple2 -> {
                // Both the variant and its product have passed their published checks at this
                // point; an unpublished variant reports the same error as a missing one, and the
                // stock error only appears for published variants.
                var variant = tuple2.getT1();
                var product = tuple2.getT2();
                // Prices come from the stored variant, not from the request, and the request
                // supplies only the quantity, the shipping rate choice and the address.
                return Mono.fromCallable(idGenerator::generateId)
                    .subscribeOn(scheduler)
                    .map(id -> {
                        var quantity = item.quantity();
                        var context = new CheckoutContext();
                        context.setId(id.toString());
                        context.setSource(CheckoutSource.BUY_NOW);
                        context.setItems(List.of(
                            VerifiedCheckoutItem.builder()
                                .productVariantId(variant.getId())
                                .price(variant.getPrice())
                                .originalPrice(variant.getOriginalPrice())
                                .quantity(quantity)
                                .selectedShippingRateId(item.selectedShippingRateId())
                                .build()
                        ));
                        context.setSelectedAddressId(request.selectedAddressId());

                        // An explicit flag on the variant wins; when it is null, shipping is
                        // needed only for a product of type PHYSICAL.
                        if (variant.getIsShippingRequired() == null) {
                            var isShippingRequired =
                                product.getProductType() == Product.ProductType.PHYSICAL;
                            context.setIsShippingRequired(isShippingRequired);
                        } else {
                            context.setIsShippingRequired(variant.getIsShippingRequired());
                        }
                        return context;
                    })
                    .flatMap(context -> calculate(
                        CheckoutCalculateContext.builder()
                            .checkoutContext(context)
                            .productVariantMap(Map.of(variant.getId(), variant))
                            .build()
                    ).doOnNext(context::setCalculateResult).thenReturn(context));
            });
    }

    /**
     * Loads the customer's chosen cart items, checks each one's variant, product, quantity and
     * stock, and builds a context whose quantities come from the stored cart items.
     */
    private Mono<CheckoutContext> createFromCart(Long customerId, PrepareCheckoutRequest request) {
        List<CheckoutItemPayload> items = request.items();
        if (items.isEmpty()) {
            return Mono.error(new ServerWebInputException(
                "Cart source must have at least one checkout item."
            ));
        }

        // Only the cart item ids are checked here; quantities are read from the stored cart items
        // and checked inside the loop.
        var invalid = items.stream()
            .anyMatch(item -> !isValidId(item.cartItemId()));
        if (invalid) {
            return Mono.error(new ServerWebInputException(
                "Invalid cart id or quantity for cart checkout items."
            ));
        }

        // Any request item that repeats a cart item id adds nothing to this set, and the set size
        // is what the loaded items are compared with below.
        Set<Long> cartItemIds = items.stream()
            .map(CheckoutItemPayload::cartItemId)
            .collect(Collectors.toSet());
        // The lookup is limited to this customer's items, so an id that is missing or belongs to
        // someone else makes the count smaller; for example, asking for ids 5 and 7 when the
        // customer owns only 5 loads one item, and the request fails.
        return cartItemRepository.findAllByCustomerIdAndIdIn(customerId, cartItemIds)
            .collectList()
            .filter(cartItems -> cartItems.size() == cartItemIds.size())
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Some cart items do not exist."
            )))
            .flatMap(cartItems -> {
                Set<Long> productVariantIds = cartItems.stream()
                    .map(CartItem::getProductVariantId)
                    .collect(Collectors.toSet());
                return productVariantRepository.findAllById(productVariantIds)
                    .collectMap(ProductVariant::getId)
                    .zipWhen(variantMap -> {
                        Set<Long> productIds = variantMap.values().stream()
                            .map(ProductVariant::getProductId)
                            .collect(Collectors.toSet());
                        return listProducts(productIds);
                    })
                    .flatMap(tuple2 -> {
                        var variantMap = tuple2.getT1();
                        var productMap = tuple2.getT2();

                        // Items are added in the order the repository returned the cart items,
                        // which may differ from the order of the request.
                        var verifiedItems = new ArrayList<VerifiedCheckoutItem>(cartItems.size());
                        // Keyed by cart item id so each loaded cart item can find its request
                        // entry; every loaded id came from this request, so the lookup below finds
                        // an entry.
                        var itemMap = items.stream()
                            .collect(Collectors.toMap(CheckoutItemPayload::cartItemId,
                                Function.identity()));
                        // Starts false and becomes true when any single item needs shipping, so
                        // one physical item makes the whole checkout require shipping.
                        var isShippingRequired = false;

                        // Verify all cart items
                        for (var cartItem : cartItems) {
                            var variant = variantMap.get(cartItem.getProductVariantId());
                            if (variant == null) {
                                return Mono.error(new ServerWebInputException(
                                    "The product variant with id "
                                        + cartItem.getProductVariantId() + " does not exist."
                                ));
                            }

                            if (!ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus())) {
                                return Mono.error(new ServerWebInputException(
                                    "The product variant with id "
                                        + variant.getId() + " is not available for purchase."
                                ));
                            }

                            var product = productMap.get(variant.getProductId());
                            if (product == null) {
                                return Mono.error(new ServerWebInputException(
                                    "The product with id " + variant.getProductId()
                                        + " does not exist."
                                ));
                            }

                            if (!Product.ProductStatus.PUBLISHED.equals(product.getStatus())) {
                                return Mono.error(new ServerWebInputException(
                                    "The product with id " + product.getId()
                                        + " is not available for purchase."
                                ));
                            }

                            // Same rule as buy-now: a non-null variant flag decides, and a null
                            // flag defers to whether the product type is PHYSICAL.
                            if (variant.getIsShippingRequired() == null) {
                                var productType = product.getProductType();
                                if (productType == Product.ProductType.PHYSICAL) {
                                    isShippingRequired = true;
                                }

                            } else if (variant.getIsShippingRequired()) {
                                isShippingRequired = true;
                            }

                            var price = variant.getPrice();
                            // The shipping rate choice is the only per-item value taken from the
                            // request in a cart checkout.
                            var selectedShippingRateId =
                                itemMap.get(cartItem.getId()).selectedShippingRateId();
                            var quantity = cartItem.getQuantity();
                            if (!isValidQuantity(quantity)) {
                                return Mono.error(new ServerWebInputException(
                                    "Invalid quantity for cart item with id "
                                        + cartItem.getId() + "."
                                ));
                            }
                            // The item is added before the stock check, but a failing check
                            // returns an error and this list is dropped with it.
                            verifiedItems.add(
                                VerifiedCheckoutItem.builder()
                                    .productVariantId(variant.getId())
                                    .selectedShippingRateId(selectedShippingRateId)
                                    .cartItemId(cartItem.getId())
                                    .originalPrice(variant.getOriginalPrice())
                                    .price(price)
                                    .quantity(quantity)
                                    .build()
                            );

                            if (!hasSufficientStock(variant, quantity)) {
                                return Mono.error(new ServerWebInputException(
                                    "The product variant with id "
                                        + variant.getId() + " does not have enough stock."
                                ));
                            }
                        }

                        // Finalize context
                        boolean finalIsShippingRequired = isShippingRequired;
                        // Copied into an effectively final local so the lambda below can read it.
                        return Mono.fromCallable(idGenerator::generateId)
                            .subscribeOn(scheduler)
                            .map(id -> {
                                var context = new CheckoutContext();
                                context.setId(id.toString());
                                context.setSource(CheckoutSource.CART);
                                context.setItems(verifiedItems);
                                context.setIsShippingRequired(finalIsShippingRequired);
                                context.setSelectedAddressId(request.selectedAddressId());
                                return context;
                            })
                            .flatMap(context -> calculate(
                                CheckoutCalculateContext.builder()
                                    .checkoutContext(context)
                                    .productVariantMap(variantMap)
                                    .build()
                            ).doOnNext(context::setCalculateResult).thenReturn(context));
                    });
            });
    }

    /**
     * Only a tracked-inventory flag of exactly TRUE enforces stock; null or false means any
     * quantity passes. The quantity must be non-null because it is unboxed in the comparison, and
     * both callers check it first.
     */
    private static boolean hasSufficientStock(ProductVariant variant, Integer requestedQuantity) {
        if (!Boolean.TRUE.equals(variant.getTrackInventory())) {
            return true;
        }

        var stock = variant.getStock();
        // With tracking on, a null stock fails; stock 3 allows 3 but not 5.
        return stock != null && stock >= requestedQuantity;
    }

    private static boolean isValidQuantity(Integer quantity) {
        return quantity != null && quantity > 0;
    }

    private static boolean isValidId(Long id) {
        return id != null && id > 0;
    }

    /**
     * Products that are not found are left out of the map, and the cart loop reports them as not
     * existing.
     */
    private Mono<Map<Long, Product>> listProducts(Collection<Long> productIds) {
        return productRepository.findAllById(productIds).collectMap(Product::getId);
    }
}
