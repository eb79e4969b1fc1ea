package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.entity.SalesChannel.SalesChannelCode;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelResolver;

/**
 * Default implementation of {@link SalesChannelResolver}.
 *
 * <p>Resolves the sales channel based on request context, such as headers, query parameters,
 * or defaults to a configured default channel (e.g., MALL_PC).
 *
 * <p>Resolution order:
 * <ol>
 *     <li>X-Sales-Channel header</li>
 *     <li>channel query parameter</li>
 *     <li>Default channel (MALL_PC)</li>
 * </ol>
 */
@Service
@RequiredArgsConstructor
class DefaultSalesChannelResolver implements SalesChannelResolver {

    private static final String HEADER_SALES_CHANNEL = "X-Sales-Channel";
    private static final String QUERY_PARAM_CHANNEL = "channel";
    private static final SalesChannelCode DEFAULT_CHANNEL_CODE = SalesChannelCode.MALL_PC;

    private final ConversionService conversionService;
    private final SalesChannelRepository salesChannelRepository;

    @Override
    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        // First, try to get from header
        String headerValue = exchange.getRequest().getHeaders().getFirst(HEADER_SALES_CHANNEL);
        // The header wins over the query parameter; blank values count as absent.
        if (headerValue != null && !headerValue.isBlank()) {
            // An unknown or disabled code still resolves to the default channel through
            // findChannelByCode.
            return findChannelByCode(conversionService.convert(headerValue, SalesChannelCode.class));
        }

        // Then, try to get from query parameter
        String queryParam = exchange.getRequest().getQueryParams().getFirst(QUERY_PARAM_CHANNEL);
        if (queryParam != null && !queryParam.isBlank()) {
            return findChannelByCode(conversionService.convert(queryParam, SalesChannelCode.class));
        }

        // Fall back to default channel
        return getDefaultChannel();
    }

    @Override
    public Mono<SalesChannel> getDefaultChannel() {
        // May complete empty if the default channel is missing or disabled.
        return findChannelByCode(DEFAULT_CHANNEL_CODE);
    }

    /**
     * A missing or disabled channel falls back to the default code. The recursion stops there, so
     * the result is empty when the default is itself missing or disabled.
     */
    private Mono<SalesChannel> findChannelByCode(SalesChannelCode code) {
        return salesChannelRepository.findByCode(code)
            .filter(channel -> Boolean.TRUE.equals(channel.getIsEnabled()))
            .switchIfEmpty(Mono.defer(() -> {
                // If the requested channel is not found or not enabled, return the default channel
                if (DEFAULT_CHANNEL_CODE.equals(code)) {
                    // Default channel doesn't exist or is not enabled
                    return Mono.empty();
                }
                return findChannelByCode(DEFAULT_CHANNEL_CODE);
            }));
    }
}
