package run.halo.app.ecommerce.service;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Checkout service for handling checkout calculation and preparation.
 *
 */
public interface CheckoutService {

    String CHECKOUT_CONTEXT_SESSION_KEY = "CHECKOUT_CONTEXT";

    /**
     * Calculate price for checkout context.
     *
     * @param checkoutContext checkout context containing items, addresses, shipping method, and
     *                        discount codes
     * @return calculate result
     */
    Mono<CalculateResult> calculate(CheckoutContext checkoutContext);

    /**
     * Calculate price for checkout context.
     *
     * @param calcContext calculate context containing checkout context and product variants map
     * @return calculate result
     */
    Mono<CalculateResult> calculate(CheckoutCalculateContext calcContext);

    /**
     * Build checkout context.
     *
     * @param customerId customer ID (nullable for anonymous checkout)
     * @param request prepare checkout request
     * @return checkout context
     */
    Mono<CheckoutContext> createContext(@Nullable Long customerId, PrepareCheckoutRequest request);

    /**
     * Cleans up the checkout context.
     *
     * @param exchange the server web exchange
     * @param context the checkout context to clean up
     * @return completion signal
     */
    Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext context);

    static @Nullable CheckoutContext getCheckoutContextFromSession(WebSession session) {
        return Optional.ofNullable(session.<Object>getAttribute(CHECKOUT_CONTEXT_SESSION_KEY))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .filter(StringUtils::hasText)
            .map(json -> JsonUtils.jsonToObject(json, CheckoutContext.class))
            .orElse(null);
    }

    static void saveCheckoutContextToSession(WebSession session, CheckoutContext context) {
        var json = JsonUtils.objectToJson(context);
        session.getAttributes().put(CHECKOUT_CONTEXT_SESSION_KEY, json);
    }

    static void removeCheckoutContextFromSession(WebSession session) {
        session.getAttributes().remove(CHECKOUT_CONTEXT_SESSION_KEY);
    }

    /**
     * Calculation context containing checkout context and product variants.
     *
     * @param checkoutContext the checkout context
     * @param productVariantMap map of product variant ID to ProductVariant
     */
    @Builder
    record CheckoutCalculateContext(
        CheckoutContext checkoutContext,
        Map<Long, ProductVariant> productVariantMap
    ) {

    }
}
