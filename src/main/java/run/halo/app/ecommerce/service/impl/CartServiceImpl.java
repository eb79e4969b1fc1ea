/*
 * Manages a customer's shopping cart through three reactive repositories: cart items, product
 * variants and products. Listing loads the customer's items, fetches their variants and then those
 * variants' products in batches, and joins them in memory into responses. Adding an item checks
 * the quantity, checks that the variant and its product exist and are not external, and then
 * either merges into the customer's existing line for that variant or saves a new one. Update and
 * delete load the item first and treat an item owned by another customer as not found.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.model.CartItemUpdateRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CartService;

@Service
@RequiredArgsConstructor
class CartServiceImpl implements CartService {

    private final CartItemRepository cartItemRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    @Override
    public Flux<CartItemResponse> listCartItems(Long customerId) {
        // The items are collected into a list so that all variant ids can be looked up in one
        // findAllById call instead of one call per item. Collecting ids into sets drops
        // duplicates.
        return cartItemRepository.findByCustomerId(customerId)
            .collectList()
            .flatMap(cartItems -> {
                var productVariantIds = cartItems.stream()
                    .map(CartItem::getProductVariantId)
                    .collect(Collectors.toSet());
                return productVariantRepository.findAllById(productVariantIds)
                    .collectList()
                    .flatMap(variants -> {
                        var productIds = variants.stream()
                            .map(ProductVariant::getProductId)
                            .collect(Collectors.toSet());
                        return productRepository.findAllById(productIds)
                            .collectList()
                            .map(products -> {
                                // The id-keyed maps let each cart item be joined to its variant
                                // and product without further queries.
                                var variantMap = variants.stream()
                                    .collect(Collectors.toMap(ProductVariant::getId,
                                        Function.identity()));
                                var productMap = products.stream()
                                    .collect(Collectors.toMap(Product::getId, Function.identity()));
                                // Responses keep the order in which findByCustomerId returned the
                                // cart items.
                                return cartItems.stream()
                                    .map(cartItem -> {
                                        var variant = variantMap.get(
                                            cartItem.getProductVariantId());
                                        var product = productMap.get(variant.getProductId());
                                        return CartItemResponse.toResponse(cartItem, product,
                                            variant);
                                    })
                                    .collect(Collectors.toList());
                            });
                    });
            })
            .flatMapMany(Flux::fromIterable);
    }

    @Override
    public Mono<CartItemResponse> createCartItem(Long customerId,
        CartItemCreateRequest request) {
        // A null or non-positive quantity is rejected before any repository call, as an error Mono
        // rather than a thrown exception.
        if (!isValidQuantity(request.quantity())) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Quantity must be greater than zero"));
        }
        // then() drops the check's empty result but passes on its error, so a missing or external
        // variant stops the flow before any lookup or save.
        return ensureProductVariantExists(request.productVariantId())
            .then(cartItemRepository.findByCustomerIdAndProductVariantId(customerId,
                request.productVariantId())
            )
            .flatMap(existing -> {
                // Quantities add up, so an existing line of 2 plus a request for 3 becomes 5, and
                // a customer keeps one line per variant. The deferred save in switchIfEmpty runs
                // only when no existing line was found.
                existing.setQuantity(existing.getQuantity() + request.quantity());
                return cartItemRepository.save(existing);
            })
            .switchIfEmpty(
                Mono.defer(() -> cartItemRepository.save(CartItem.builder()
                    .customerId(customerId)
                    .productVariantId(request.productVariantId())
                    .quantity(request.quantity())
                    .build()
                ))
            )
            .map(CartItemResponse::toResponse);
    }

    @Override
    public Mono<CartItemResponse> updateCartItem(long id, Long customerId,
        CartItemUpdateRequest request) {
        // Update applies the same quantity rule as create: for example, 0 gives 400 and 1 is
        // accepted.
        if (!isValidQuantity(request.quantity())) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Quantity must be greater than zero"));
        }
        // The filter turns another customer's item into an empty result. That case then gets the
        // same 404 as a nonexistent id.
        return cartItemRepository.findById(id)
            .filter(existing -> customerId.equals(existing.getCustomerId()))
            .switchIfEmpty(
                Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "Cart item not found"
                    )
                ))
            .flatMap(existing -> {
                // The quantity is replaced here, not added as in createCartItem.
                existing.setQuantity(request.quantity());
                return cartItemRepository.save(existing);
            })
            .map(CartItemResponse::toResponse);
    }

    @Override
    public Mono<Void> deleteCartItem(long id, Long customerId) {
        // deleteById runs only after the same ownership filter has passed. Otherwise the 404 error
        // is emitted instead.
        return cartItemRepository.findById(id)
            .filter(existing -> customerId.equals(existing.getCustomerId()))
            .switchIfEmpty(
                Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "Cart item not found"
                    )
                ))
            .flatMap(existing -> cartItemRepository.deleteById(id));
    }

    @Override
    public Mono<Void> clearCartItems(Long customerId) {
        // There is no per-item check because the deletion is already scoped to this customer's id.
        return cartItemRepository.deleteByCustomerId(customerId);
    }

    private static boolean isValidQuantity(Integer quantity) {
        return quantity != null && quantity > 0;
    }

    private Mono<Void> ensureProductVariantExists(Long productVariantId) {
        return productVariantRepository.findById(productVariantId)
            .switchIfEmpty(Mono.error(
                new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Product variant not found")))
            .flatMap(variant -> productRepository.findById(variant.getProductId())
                .switchIfEmpty(Mono.error(
                    new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Product not found for product variant")))
                .flatMap(product -> {
                    // An EXTERNAL product answers 409 CONFLICT. A missing variant or product
                    // answers 400.
                    if (product.getProductType() == Product.ProductType.EXTERNAL) {
                        return Mono.error(new ResponseStatusException(HttpStatus.CONFLICT,
                            "EXTERNAL_LINK_PRODUCT_NOT_PURCHASABLE"));
                    }
                    // Emitting empty means the checks passed, which lets then() in createCartItem
                    // continue.
                    return Mono.empty();
                })
            );
    }
}
