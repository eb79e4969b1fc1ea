/*
 * Reports reactively whether the shop is disabled, and supplies a WebFlux handler filter function
 * over server responses.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.HandlerFilterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public interface ShopService {
    Mono<Boolean> isShopDisabled();

    HandlerFilterFunction<ServerResponse, ServerResponse> shopDisabledFilter();
}
