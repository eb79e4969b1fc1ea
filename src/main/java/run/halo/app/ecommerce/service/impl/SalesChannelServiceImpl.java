/*
 * Creates, updates, deletes and reads sales channels through the channel repository, mapping every
 * entity to SalesChannelResponse. Create checks that the code is unused first, and on both create
 * and update a DuplicateKeyException from the save becomes the same input error. Delete removes
 * the channel's payment-method links and then the channel in one transaction, and maps a
 * data-integrity violation to DeleteConstraintException. Lookups by id fail with 404, while a
 * lookup by code completes empty when nothing matches.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.SalesChannelRequest;
import run.halo.app.ecommerce.model.SalesChannelResponse;
import run.halo.app.ecommerce.repository.SalesChannelPaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelService;

/**
 * 销售渠道 Service 实现
 */
@Service
@RequiredArgsConstructor
class SalesChannelServiceImpl implements SalesChannelService {

    private final SalesChannelRepository salesChannelRepository;
    private final SalesChannelPaymentMethodRepository salesChannelPaymentMethodRepository;
    private final TransactionalOperator transactionalOperator;

    @Override
    public Mono<SalesChannelResponse> create(SalesChannelRequest request) {
        // The exists check gives an early, clear error, but two concurrent creates can both pass
        // it; the onErrorMap below handles the case where the save itself is then rejected as a
        // duplicate.
        return salesChannelRepository.existsByCode(request.code())
            .flatMap(exists -> {
                if (exists) {
                    return Mono.error(codeExists(request.code()));
                }
                // One Instant is used for both timestamps, so a new channel has createdAt equal to
                // updatedAt.
                var now = Instant.now();
                // A null enabled in the request is stored as false, so isEnabled is never null.
                var channel = SalesChannel.builder()
                    .code(request.code())
                    .name(request.name())
                    .description(request.description())
                    .isEnabled(Boolean.TRUE.equals(request.enabled()))
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
                return salesChannelRepository.save(channel);
            })
            .onErrorMap(DuplicateKeyException.class, e -> codeExists(request.code()))
            .map(SalesChannelResponse::from);
    }

    @Override
    public Mono<SalesChannelResponse> update(Long id, SalesChannelRequest request) {
        // Every editable field is overwritten from the request, including code, while createdAt is
        // kept. No exists check runs here, so a code clash is caught only as a
        // DuplicateKeyException from save.
        return salesChannelRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> notFound(id)))
            .flatMap(existing -> {
                existing.setCode(request.code());
                existing.setName(request.name());
                existing.setDescription(request.description());
                existing.setIsEnabled(Boolean.TRUE.equals(request.enabled()));
                existing.setUpdatedAt(Instant.now());
                return salesChannelRepository.save(existing);
            })
            .onErrorMap(DuplicateKeyException.class, e -> codeExists(request.code()))
            .map(SalesChannelResponse::from);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // The link rows are deleted before the channel row, and transactional covers both deletes,
        // so if the second fails the first is rolled back. Any DataIntegrityViolationException
        // from either step, including its DuplicateKeyException subclass, becomes
        // DeleteConstraintException.
        return salesChannelPaymentMethodRepository.deleteAllBySalesChannelId(id)
            .then(salesChannelRepository.deleteById(id))
            .onErrorMap(DataIntegrityViolationException.class,
                e -> new DeleteConstraintException())
            .as(transactionalOperator::transactional);
    }

    @Override
    public Mono<SalesChannelResponse> getById(Long id) {
        // The error supplier creates the 404 only when findById completes empty.
        return salesChannelRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> notFound(id)))
            .map(SalesChannelResponse::from);
    }

    @Override
    public Mono<SalesChannelResponse> getByCode(SalesChannel.SalesChannelCode code) {
        // There is no switchIfEmpty here, so an unknown code yields an empty Mono rather than a
        // 404 as in getById.
        return salesChannelRepository.findByCode(code)
            .map(SalesChannelResponse::from);
    }

    @Override
    public Flux<SalesChannelResponse> listAll() {
        return salesChannelRepository.findAll()
            .map(SalesChannelResponse::from);
    }

    @Override
    public Flux<SalesChannelResponse> listEnabled() {
        // Loads every channel and filters in memory; a null isEnabled counts as disabled.
        return salesChannelRepository.findAll()
            .filter(channel -> Boolean.TRUE.equals(channel.getIsEnabled()))
            .map(SalesChannelResponse::from);
    }

    private static ResponseStatusException notFound(Long id) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "销售渠道不存在: " + id);
    }

    /**
     * Shared by create and update, so a duplicate code reads as the same input error from either
     * path.
     */
    private static ServerWebInputException codeExists(SalesChannel.SalesChannelCode code) {
        return new ServerWebInputException("Sales channel code already exists: " + code);
    }
}
