/*
 * Reads the "shop" system setting to decide whether the shop is disabled, and wraps that check in
 * a WebFlux filter that stops requests while it is. The filter calls isShopDisabled on every
 * request, so a setting change applies without a restart, and a missing setting counts as enabled.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ShopSystemSetting;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Shop service implementation.
 */
@Service
@AllArgsConstructor
class ShopServiceImpl implements ShopService {

    private final SystemConfigFetcher systemConfigFetcher;

    @Override
    public Mono<Boolean> isShopDisabled() {
        // mapNotNull drops a null disabled flag, so an absent setting and a null flag both end up
        // as false through defaultIfEmpty.
        return systemConfigFetcher.fetch("shop", ShopSystemSetting.class)
            .mapNotNull(ShopSystemSetting::disabled)
            .defaultIfEmpty(false);
    }

    @Override
    public HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter() {
        // A true flag is filtered out, and the resulting empty stream becomes a NotFoundException.
        // The defer keeps next.handle from being called while the chain is built, so the handler
        // runs only after the check passes.
        return (request, next) -> isShopDisabled()
            .defaultIfEmpty(false)
            .filter(disabled -> !disabled)
            .switchIfEmpty(
                Mono.error(() -> new NotFoundException("problemDetail.shop.disabled",
                    null, "Shop is disabled"))
            )
            .then(Mono.defer(() -> next.handle(request)));
    }
}
