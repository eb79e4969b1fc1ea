package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

/**
 * Service for resolving the sales channel from an incoming request.
 *
 * <p>Implementations should analyze the request (e.g., hostname, headers, or path)
 * to determine the appropriate sales channel to apply to the shopping session.</p>
 */
public interface SalesChannelResolver {

    /**
     * Resolves the sales channel for the given request.
     *
     * @param exchange the web exchange representing the current HTTP request and response
     * @return a Mono emitting the resolved SalesChannel, or empty if none could be determined
     */
    Mono<SalesChannel> resolve(ServerWebExchange exchange);

    /**
     * Returns the default sales channel to be used when no specific channel can be resolved
     * from the request.
     *
     * @return a Mono emitting the default SalesChannel, or empty if no default channel is configured
     */
    Mono<SalesChannel> getDefaultChannel();

}
