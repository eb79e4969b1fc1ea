package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;

@Repository
public interface CartItemRepository extends R2dbcRepository<CartItem, Long> {
    Flux<CartItem> findByCustomerId(Long customerId);

    Mono<CartItem> findByCustomerIdAndProductVariantId(Long customerId, Long productVariantId);

    Mono<Void> deleteByCustomerId(Long customerId);

    Flux<CartItem> findAllByCustomerIdAndIdIn(Long customerId, Collection<Long> ids);
}
