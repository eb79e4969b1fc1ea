/*
 * Declares reactive create, update, delete and lookup operations for sales channels, producing
 * response models from request models; single results come as a Mono and listings as a Flux.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.model.SalesChannelRequest;
import run.halo.app.ecommerce.model.SalesChannelResponse;

/**
 * The Sales Channel service.
 */
public interface SalesChannelService {

    Mono<SalesChannelResponse> create(SalesChannelRequest request);

    Mono<SalesChannelResponse> update(Long id, SalesChannelRequest request);

    Mono<Void> delete(Long id);

    Mono<SalesChannelResponse> getById(Long id);

    /**
     * Looks a channel up by the entity's nested code enum instead of its numeric id.
     */
    Mono<SalesChannelResponse> getByCode(SalesChannel.SalesChannelCode code);

    Flux<SalesChannelResponse> listAll();

    Flux<SalesChannelResponse> listEnabled();

}
