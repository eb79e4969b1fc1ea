package run.halo.app.ecommerce.service;

import java.util.List;
import java.util.Map;

import lombok.Builder;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;

public interface ShippingService {

    Flux<CalculateResult.ShippingFeeDetail> calculate(ShippingCalculationContext context);

    /**
     * Context object used for shipping fee calculation.
     *
     * <p>Encapsulates all relevant order or cart data required
     * to compute shipping fees.
     */
    @Builder
    record ShippingCalculationContext(
        CheckoutContext checkoutContext,
        Map<Long, ProductVariant> productVariantMap,
        List<CalculateResult.ItemPriceDetail> itemDetails
    ) {
    }

}
