/*
 * Manages shipping profiles together with their zones, each zone's rates, and the product variants
 * linked through ProductVariant.shippingProfileId. Create and update write all of these in one
 * transaction. Update replaces rather than merges: it deletes every zone and unlinks every
 * variant, then recreates both from the request. Reads build a detailed response by loading the
 * profile's variant ids and its zones with their rates side by side. A profile created while no
 * default exists becomes the default.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ShippingProfile;
import run.halo.app.ecommerce.entity.ShippingRate;
import run.halo.app.ecommerce.entity.ShippingZone;
import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingProfileConsoleResponse;
import run.halo.app.ecommerce.model.ShippingRatePayload;
import run.halo.app.ecommerce.model.ShippingZonePayload;
import run.halo.app.ecommerce.repository.ShippingProfileRepository;
import run.halo.app.ecommerce.repository.ShippingRateRepository;
import run.halo.app.ecommerce.repository.ShippingZoneRepository;
import run.halo.app.ecommerce.service.ShippingProfileService;

@Service
@RequiredArgsConstructor
class ShippingProfileServiceImpl implements ShippingProfileService {

    private final ShippingProfileRepository shippingProfileRepository;
    private final ShippingZoneRepository shippingZoneRepository;
    private final ShippingRateRepository shippingRateRepository;
    private final R2dbcEntityTemplate entityTemplate;
    private final TransactionalOperator transactionalOperator;

    @Override
    public Mono<ShippingProfileConsoleResponse> create(ShippingProfileConsoleRequest request) {
        // hasElement turns the lookup into true or false. For example, on an empty table the first
        // create gets isDefault true and later creates get false. transactional covers the steps
        // up to and including the variant links; toDetailedResponse runs outside it.
        return shippingProfileRepository.findFirstByIsDefaultTrue()
            .hasElement()
            .flatMap(hasDefault -> {
                var now = Instant.now();
                var profile = ShippingProfile.builder()
                    .name(request.name())
                    .description(request.description())
                    .isDefault(!hasDefault)
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
                // Zones and variant links are written after this save because they need the
                // profile id it returns.
                return shippingProfileRepository.save(profile);
            })
            .flatMap(profile -> createZones(profile.getId(), request.shippingZones())
                .then(linkVariants(profile.getId(), request.productVariantIds()))
                .thenReturn(profile))
            .as(transactionalOperator::transactional)
            .flatMap(this::toDetailedResponse);
    }

    @Override
    public Mono<ShippingProfileConsoleResponse> getById(Long id) {
        return shippingProfileRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> notFound(id)))
            .flatMap(this::toDetailedResponse);
    }

    @Override
    public Mono<ShippingProfileConsoleResponse> getDefaultProfile() {
        // Completes empty when no profile is marked default.
        return shippingProfileRepository.findFirstByIsDefaultTrue()
            .flatMap(this::toDetailedResponse);
    }

    @Override
    public Mono<Void> update(Long id, ShippingProfileConsoleRequest request) {
        // Each then step is subscribed only after the previous one completes, so an unknown id
        // fails with 404 before any replacement step runs. isDefault is never touched here.
        // Example: variants 1 and 2 are linked and the request lists 2 and 3. unlinkVariants
        // clears 1 and 2, then linkVariants sets 2 and 3, so variant 1 ends with no profile.
        return shippingProfileRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> notFound(id)))
            .flatMap(profile -> {
                profile.setName(request.name());
                profile.setDescription(request.description());
                profile.setUpdatedAt(Instant.now());
                return shippingProfileRepository.save(profile);
            })
            .then(deleteZones(id))
            .then(createZones(id, request.shippingZones()))
            .then(unlinkVariants(id))
            .then(linkVariants(id, request.productVariantIds()))
            .as(transactionalOperator::transactional);
    }

    @Override
    public Flux<ShippingProfileConsoleResponse> listBy(Collection<Long> ids) {
        // concatMap keeps the repository's order and builds one detailed response at a time; ids
        // with no row are simply absent from the result.
        return shippingProfileRepository.findAllById(ids)
            .concatMap(this::toDetailedResponse);
    }

    private Mono<ShippingProfileConsoleResponse> toDetailedResponse(ShippingProfile profile) {
        // Selects only the id column of variants that point at this profile, read as Long values.
        var variantIds = entityTemplate.select(ProductVariant.class)
            .as(Long.class)
            .matching(Query.query(Criteria.where("shippingProfileId").is(profile.getId()))
                .columns("id"))
            .all()
            .collectList();
        var zones = shippingZoneRepository.findAllByShippingProfileId(profile.getId())
            .collectList()
            .flatMap(this::toZonePayloads);
        // zip waits for both lists. Each side always emits, because collectList yields an empty
        // list on no rows and toZonePayloads always returns a value, so the response is always
        // built.
        return Mono.zip(variantIds, zones, (productVariantIds, shippingZones) ->
            ShippingProfileConsoleResponse.from(profile).toBuilder()
                .productVariantIds(productVariantIds)
                .shippingZones(shippingZones)
                .build());
    }

    private Mono<List<ShippingZonePayload>> toZonePayloads(List<ShippingZone> zones) {
        // Returning early avoids running an IN query with an empty id list.
        if (zones.isEmpty()) {
            return Mono.just(List.of());
        }
        var zoneIds = zones.stream().map(ShippingZone::getId).toList();
        // One query fetches every rate, grouped by zone id. Zones keep their query order, and a
        // zone without rates gets an empty list. For example, zones 5 and 6 with rates only for 5
        // give zone 6 an empty list.
        return shippingRateRepository.findAllByShippingZoneIdIn(zoneIds)
            .collectMultimap(ShippingRate::getShippingZoneId)
            .map(ratesByZone -> zones.stream()
                .map(zone -> ShippingZonePayload.from(zone,
                    ratesByZone.getOrDefault(zone.getId(), List.of())))
                .toList());
    }

    private Mono<Void> createZones(Long profileId, List<ShippingZonePayload> zonePayloads) {
        // A null or empty list writes nothing.
        if (CollectionUtils.isEmpty(zonePayloads)) {
            return Mono.empty();
        }
        // concatMap saves zones one at a time in payload order, and saves each zone's rates right
        // after it, so the zone's generated id is known.
        return Flux.fromIterable(zonePayloads)
            .concatMap(zonePayload -> {
                var now = Instant.now();
                var zone = new ShippingZone();
                // apply copies the payload first; the profile id and timestamps are set
                // afterwards, so they override anything apply set for those fields.
                zonePayload.apply(zone);
                zone.setShippingProfileId(profileId);
                zone.setCreatedAt(now);
                zone.setUpdatedAt(now);
                return shippingZoneRepository.save(zone)
                    .flatMap(saved -> createRates(saved.getId(), zonePayload.shippingRates()));
            })
            .then();
    }

    private Mono<Void> createRates(Long zoneId, List<ShippingRatePayload> ratePayloads) {
        if (CollectionUtils.isEmpty(ratePayloads)) {
            return Mono.empty();
        }
        return Flux.fromIterable(ratePayloads)
            .concatMap(ratePayload -> {
                var now = Instant.now();
                var rate = new ShippingRate();
                // As with zones, the zone id and timestamps set after apply take precedence over
                // payload values.
                ratePayload.apply(rate);
                rate.setShippingZoneId(zoneId);
                rate.setCreatedAt(now);
                rate.setUpdatedAt(now);
                return shippingRateRepository.save(rate);
            })
            .then();
    }

    private Mono<Void> deleteZones(Long profileId) {
        // their rates go with them (ON DELETE CASCADE)
        return shippingZoneRepository.deleteAll(
            shippingZoneRepository.findAllByShippingProfileId(profileId));
    }

    private Mono<Void> unlinkVariants(Long profileId) {
        // A bulk UPDATE on every variant pointing at this profile sets the link to null without
        // loading the rows.
        return entityTemplate.update(ProductVariant.class)
            .matching(Query.query(Criteria.where("shippingProfileId").is(profileId)))
            .apply(Update.update("shippingProfileId", null))
            .then();
    }

    private Mono<Void> linkVariants(Long profileId, List<Long> variantIds) {
        // A null or empty id list links nothing.
        if (CollectionUtils.isEmpty(variantIds)) {
            return Mono.empty();
        }
        // A bulk UPDATE moves the listed variants to this profile even if another profile held
        // them before; ids with no matching row change nothing.
        return entityTemplate.update(ProductVariant.class)
            .matching(Query.query(Criteria.where("id").in(variantIds)))
            .apply(Update.update("shippingProfileId", profileId))
            .then();
    }

    /**
     * Used by getById and update; the exception is created only when findById completes empty.
     */
    private static ResponseStatusException notFound(Long id) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND,
            "Shipping profile not found: " + id);
    }
}
