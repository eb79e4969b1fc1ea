package run.halo.app.ecommerce.service.impl;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.CalculateResult;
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
        return Flux.empty();
    }
}
