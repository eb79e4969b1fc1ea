/*
 * Acts as the manual shipping fulfillment provider, reporting type SHIPPING and provider MANUAL
 * with an empty configuration schema. When subscribed, process stamps the context's fulfillment
 * with the current clock time and marks it SHIPPED. It then turns each request label into a
 * SHIPPED FulfillmentLabel and each request item into a FulfillmentItem, appending both to the
 * context's lists.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.FulfillmentType;
import run.halo.app.ecommerce.model.FulfillmentRequest;

@Component
class ManualShippingFulfillmentProviderService implements FulfillmentProviderService {

    /**
     * Defaults to the system UTC clock; setClock swaps it so the processedAt timestamp can be made
     * deterministic.
     */
    private Clock clock = Clock.systemUTC();

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public FulfillmentType getType() {
        return FulfillmentType.SHIPPING;
    }

    @Override
    public FulfillmentProvider getProvider() {
        return FulfillmentProvider.MANUAL;
    }

    @Override
    public String getDisplayName() {
        return "手动发货";
    }

    @Override
    public String getDescription() {
        return "物流发货方式，商家手动处理发货事宜。";
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        // Returns an empty list because this provider has no configuration fields.
        return List.of();
    }

    @Override
    public Mono<Void> process(FulfillmentContext context) {
        // fromRunnable defers all mutation until subscription and completes empty; subscribing
        // twice appends the labels and items twice.
        return Mono.fromRunnable(() -> {
            Fulfillment fulfillment = context.fulfillment();
            fulfillment.setProcessedAt(clock.instant());
            fulfillment.setStatus(Fulfillment.FulfillmentStatus.SHIPPED);

            // Null labels become an empty list, so no labels are added, but items is streamed
            // directly and a null list throws. Each item takes fulfillment.getId(), so the id must
            // already be set, and deliveryPayload stays null.
            FulfillmentRequest request = context.request();
            // impl fulfillment labels
            Optional.ofNullable(request.labels()).orElse(List.of())
                .stream()
                .map(label -> FulfillmentLabel.builder()
                    .carrier(label.carrier())
                    .trackingNumber(label.trackingNumber())
                    .trackingUrl(label.trackingUrl())
                    .labelUrl(label.labelUrl())
                    .status(FulfillmentLabel.FulfillmentLabelStatus.SHIPPED)
                    .build()
                )
                .forEach(context.fulfillmentLabels()::add);

            // impl fulfillment items
            request.items().stream()
                .map(requestItem ->
                    FulfillmentItem.builder()
                        .fulfillmentId(fulfillment.getId())
                        .orderItemId(requestItem.orderItemId())
                        .quantity(requestItem.quantity())
                        .deliveryPayload(null)
                        .build()
                )
                .forEach(context.fulfillmentItems()::add);
        });
    }
}
