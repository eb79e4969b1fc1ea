/*
 * Manages stored payment methods: it creates and updates them after their settings pass the
 * matching provider's validation, deletes them with their sales-channel links, lists them for
 * admins and shoppers, and binds them to sales channels. Provider implementations are looked up on
 * each call from the Spring context as PaymentMethodProvider beans, keyed by the enum each
 * reports. A stored method whose provider has no bean is rejected or filtered out. Successful
 * saves publish a PaymentConfigChangedEvent, and deletes and channel configuration run inside a
 * reactive transaction built from the R2DBC transaction manager.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.r2dbc.connection.R2dbcTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.SalesChannelPaymentMethod;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PaymentProviderResponse;
import run.halo.app.ecommerce.payment.PaymentConfigChangedEvent;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.PaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelPaymentMethodRepository;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * 支付方式 Service 实现
 */
@Service
@RequiredArgsConstructor
class PaymentMethodServiceImpl implements PaymentMethodService {

    private final PaymentMethodRepository paymentMethodRepository;
    private final SalesChannelRepository salesChannelRepository;
    private final SalesChannelPaymentMethodRepository salesChannelPaymentMethodRepository;
    private final OrderRepository orderRepository;
    /**
     * Serves two roles: it supplies the PaymentMethodProvider beans for every provider lookup, and
     * it publishes config-change events after saves.
     */
    private final ApplicationContext applicationContext;
    /**
     * Each transactional call wraps its pipeline in a new TransactionalOperator built from this
     * manager.
     */
    private final R2dbcTransactionManager txManager;

    @Override
    public Mono<PaymentMethodResponse> create(PaymentMethodRequest request) {
        // If no provider bean matches, the pipeline fails with ServerWebInputException before
        // anything is built or saved.
        return getPaymentMethodProvider(request.getProvider())
            .flatMap(paymentMethodProvider -> {
                // The name is trimmed, and the method is enabled only when the request flag is
                // exactly TRUE, so a null flag stores false.
                var method = PaymentMethod.builder()
                    .provider(request.getProvider())
                    .scene(request.getScene())
                    .name(request.getName().trim())
                    .config(PaymentMethodConfig.builder().settings(request.getConfig()).build())
                    .isEnabled(Boolean.TRUE.equals(request.getEnabled()))
                    .build();

                // The provider's validateSettings checks the settings before any write, and any
                // reported error stops the save.
                var errors = getProviderMap().get(request.getProvider())
                    .validateSettings(method.getConfig());
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }

                // A DuplicateKeyException means the provider and scene pair is already stored. The
                // event is published only after a successful save, so subscribers see the
                // persisted entity with its id.
                return paymentMethodRepository.save(method)
                    .onErrorMap(DuplicateKeyException.class, e -> new ServerWebInputException(
                        "The combination of the provider and scene already exists."
                    ))
                    .doOnNext(created -> applicationContext.publishEvent(
                        new PaymentConfigChangedEvent(this, created))
                    )
                    .map(paymentMethod -> toResponse(paymentMethod, paymentMethodProvider));
            });
    }

    @Override
    public Mono<PaymentMethodResponse> update(Long id, PaymentMethodRequest request) {
        // A missing provider fails inside getPaymentMethodProvider, so the zip is empty only when
        // no row has this id, and that case becomes the "does not exist" error.
        return getPaymentMethodProvider(request.getProvider())
            .zipWith(paymentMethodRepository.findById(id))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The payment method does not exist: %s".formatted(id)
            )))
            .flatMap(tuple2 -> {
                PaymentMethod existing = tuple2.getT2();
                // Only the name, config and enabled flag are overwritten, and the stored provider
                // and scene are kept.
                existing.setName(request.getName().trim());
                existing.setConfig(
                    PaymentMethodConfig.builder().settings(request.getConfig()).build()
                );
                existing.setIsEnabled(Boolean.TRUE.equals(request.getEnabled()));
                // Settings are validated by the provider named in the request.
                var paymentMethodProvider = tuple2.getT1();
                var errors = paymentMethodProvider.validateSettings(existing.getConfig());
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                // The save, duplicate mapping and event publication follow the same order as in
                // create.
                return paymentMethodRepository.save(existing)
                    .onErrorMap(DuplicateKeyException.class, e -> new ServerWebInputException(
                        "The combination of the provider and scene already exists."
                    ))
                    .doOnNext(updated -> applicationContext.publishEvent(
                        new PaymentConfigChangedEvent(this, updated))
                    )
                    .map(paymentMethod -> toResponse(paymentMethod, paymentMethodProvider));
            });
    }

    @Override
    public Mono<Void> delete(Long id) {
        // An unknown id filters to empty, so the delete completes without error and without
        // opening a transaction.
        return paymentMethodRepository.existsById(id)
            .filter(Boolean::booleanValue)
            .flatMap(ignored -> {
                // Links are removed before the method row, and both deletes share one transaction,
                // so a failure on the second also rolls back the first. A
                // DataIntegrityViolationException from other rows that still reference the method
                // becomes DeleteConstraintException.
                var tx = TransactionalOperator.create(txManager);
                return salesChannelPaymentMethodRepository.deleteAllByPaymentMethodId(id)
                    .then(paymentMethodRepository.deleteById(id))
                    .onErrorMap(DataIntegrityViolationException.class,
                        e -> new DeleteConstraintException())
                    .as(tx::transactional);
            });
    }

    @Override
    public Mono<PaymentMethodResponse> getById(Long id) {
        // Fails if the id is unknown or if the stored provider no longer has a bean. zipWhen
        // passes the method and its provider to toResponse.
        return paymentMethodRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "The payment method does not exist: %s".formatted(id)
            )))
            .zipWhen(paymentMethod -> getPaymentMethodProvider(paymentMethod.getProvider()),
                PaymentMethodServiceImpl::toResponse);
    }

    @Override
    public Flux<PaymentMethodResponse> listAll() {
        // 只返回当前有对应 Provider bean 的支付方式
        var providerMap = getProviderMap();
        // Filtering first keeps getPaymentMethodProvider from raising an error that would end the
        // whole Flux on one orphaned row.
        return paymentMethodRepository.findAll()
            .filter(pm -> providerMap.containsKey(pm.getProvider()))
            .flatMap(paymentMethod ->
                getPaymentMethodProvider(paymentMethod.getProvider())
                    .map(provider -> toResponse(paymentMethod, provider))
            );
    }

    @Override
    public Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange) {
        // The order must match both the code and the customer, and its payment status must be
        // PENDING. Each check fails with its own message, and on success the order's sales channel
        // feeds listBySalesChannelPublic.
        return orderRepository.findByOrderCodeAndCustomerId(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                """
                The order does not exist or does not belong to the current customer.
                """
            )))
            .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus()))
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                """
                The order is not in a pending payment status and cannot be paid again.
                """
            )))
            .map(Order::getSalesChannelId)
            .flatMapMany(salesChannelId -> listBySalesChannelPublic(salesChannelId, exchange));
    }

    @Override
    public Flux<PaymentMethodResponse> listBySalesChannel(Long salesChannelId) {
        // Fetches each linked method by id and drops disabled ones. No provider bean check is made
        // here, unlike the public variant.
        return salesChannelPaymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .flatMap(scpm -> paymentMethodRepository.findById(scpm.getPaymentMethodId()))
            .filter(method -> Boolean.TRUE.equals(method.getIsEnabled()))
            .map(PaymentMethodResponse::from);
    }

    @Override
    public Flux<PaymentMethodPublicResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange) {

        // The provider map is built once and reused by both the filter and the map steps below.
        var providerMap = getProviderMap();

        // Link ids are collected first so that one IN query loads all enabled methods. A channel
        // with no links stops at the empty-list filter and yields an empty Flux without querying.
        return salesChannelPaymentMethodRepository.findAllBySalesChannelId(salesChannelId)
            .map(SalesChannelPaymentMethod::getPaymentMethodId)
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .flatMapMany(paymentMethodRepository::findAllByIdInAndIsEnabledTrue)
            .filter(pm -> {
                // Drops methods whose provider has no bean or whose provider reports that it does
                // not support the requesting platform, judged from the exchange.
                var provider = providerMap.get(pm.getProvider());
                return provider != null && provider.platformSupported(exchange);
            })
            .map(pm -> {
                var provider = providerMap.get(pm.getProvider());
                return PaymentMethodPublicResponse.from(pm, provider);
            });
    }

    @Override
    public Flux<PaymentProviderResponse> listProviders() {
        // Yields one entry per provider bean in the context.
        return Flux.fromIterable(getProviderMap().values())
            .map(PaymentProviderResponse::from);
    }

    @Override
    public Mono<PaymentProviderResponse> getProvider(PaymentProvider provider) {
        PaymentMethodProvider providerImpl = getProviderMap().get(provider);
        // An unknown provider gives HTTP 404 rather than the 400-style input error that
        // getPaymentMethodProvider uses.
        if (providerImpl == null) {
            return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                "支付提供商不存在: " + provider));
        }
        return Mono.just(PaymentProviderResponse.from(providerImpl));
    }

    @Override
    public Mono<Void> configureForSalesChannel(Long salesChannelId, List<Long> paymentMethodIds) {
        // 验证 salesChannelId 存在
        return salesChannelRepository.existsById(salesChannelId)
            .flatMap(exists -> {
                // A missing channel gives 404 before any links are touched.
                if (!exists) {
                    return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "销售渠道不存在: " + salesChannelId));
                }
                // 删除现有关联，然后重新创建
                return salesChannelPaymentMethodRepository.deleteAllBySalesChannelId(salesChannelId)
                    .thenMany(Flux.fromIterable(paymentMethodIds)
                        .flatMap(pmId -> paymentMethodRepository.existsById(pmId)
                            .flatMap(pmExists -> {
                                // An unknown id errors inside the transaction, so the earlier
                                // deletion of the channel's links is rolled back too. An empty id
                                // list simply clears all links.
                                if (!pmExists) {
                                    return Mono.error(
                                        new ServerWebInputException("支付方式不存在: " + pmId));
                                }
                                var scpm = SalesChannelPaymentMethod.builder()
                                    .salesChannelId(salesChannelId)
                                    .paymentMethodId(pmId)
                                    .build();
                                return salesChannelPaymentMethodRepository.save(scpm);
                            })))
                    .then();
            })
            .as(TransactionalOperator.create(txManager)::transactional);
    }

    // ── 私有辅助方法 ──────────────────────────────────────────────────────────

    private Map<PaymentProvider, PaymentMethodProvider> getProviderMap() {
        // The map is rebuilt on every call. Collectors.toMap throws IllegalStateException if two
        // beans report the same provider.
        return applicationContext.getBeansOfType(PaymentMethodProvider.class)
            .values()
            .stream()
            .collect(Collectors.toMap(PaymentMethodProvider::getProvider, Function.identity()));
    }

    /**
     * 通过 ApplicationContext 按 PaymentProvider 枚举取对应的 Provider Bean。
     */
    private Mono<PaymentMethodProvider> getPaymentMethodProvider(PaymentProvider provider) {
        // A provider with no bean gives ServerWebInputException instead of an empty Mono, so
        // callers never receive a silent empty result.
        return Mono.justOrEmpty(getProviderMap().get(provider))
            .switchIfEmpty(
                Mono.error(() -> new ServerWebInputException(
                    "Unsupported payment provider: " + provider))
            );
    }

    /**
     * Has the (method, provider) shape, which lets it be passed directly as the combinator to
     * zipWhen in getById.
     */
    private static PaymentMethodResponse toResponse(PaymentMethod method,
        PaymentMethodProvider paymentMethodProvider) {
        return PaymentMethodResponse.from(method, paymentMethodProvider);
    }
}
