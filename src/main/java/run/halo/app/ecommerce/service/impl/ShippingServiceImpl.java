/*
 * Works out per-item shipping fees for a checkout by finding each item's selected rate in its
 * variant's shipping profile. Items are handled one at a time in checkout order via concatMap, and
 * each profile is flattened from zones into rates before matching.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.ShippingProfileConsoleResponse;
import run.halo.app.ecommerce.model.ShippingZonePayload;
import run.halo.app.ecommerce.repository.ShippingProfileRepository;
import run.halo.app.ecommerce.service.ShippingProfileService;
import run.halo.app.ecommerce.service.ShippingService;

@Service
@AllArgsConstructor
class ShippingServiceImpl implements ShippingService {

    private final ShippingProfileRepository shippingProfileRepository;
    private final ShippingProfileService shippingProfileService;

    @Override
    public Flux<CalculateResult.ShippingFeeDetail> calculate(ShippingCalculationContext context) {
        var checkoutContext = context.checkoutContext();
        // A null flag is treated like false, so the whole checkout yields no fees.
        if (!Boolean.TRUE.equals(checkoutContext.getIsShippingRequired())) {
            return Flux.empty();
        }
        return Flux.fromIterable(checkoutContext.getItems())
            .filter(item -> item.getSelectedShippingRateId() != null)
            .concatMap(item -> {
                var variant = context.productVariantMap().get(item.getProductVariantId());
                // Only an explicit false skips the variant, so a null flag still counts as needing
                // shipping.
                if (Boolean.FALSE.equals(variant.getIsShippingRequired())) {
                    return Mono.empty();
                }
                // Variants without a profile id fall back to the default profile; otherwise the
                // first profile returned for that single id is used.
                var profile = variant.getShippingProfileId() == null
                    ? shippingProfileService.getDefaultProfile()
                    : shippingProfileService.listBy(List.of(variant.getShippingProfileId()))
                        .next();
                // If no rate in any zone carries the selected id, the Mono is empty and the item
                // is left out of the result.
                return profile
                    .flatMapIterable(ShippingProfileConsoleResponse::shippingZones)
                    .flatMapIterable(ShippingZonePayload::shippingRates)
                    .filter(rate -> Objects.equals(rate.id(), item.getSelectedShippingRateId()))
                    .next()
                    .map(rate -> CalculateResult.ShippingFeeDetail.builder()
                        .productVariantId(variant.getId())
                        .shippingRateId(rate.id())
                        .shippingFee(rate.price())
                        .shippingRateName(rate.name())
                        .description(rate.description())
                        .build());
            });
    }
}
