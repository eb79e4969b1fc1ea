/*
 * Serves the console's product CRUD API as reactive routes, and documents each route for springdoc
 * as it registers it. Reads go through ProductConsoleService. Create and update check the body
 * twice, first with the bean Validator and then with hand-written rules. They then check the
 * category, save the product row, rebuild its description, images and variants, and recompute its
 * stored price range. Saving, rebuilding and the price range run inside one transaction. Each
 * write then re-reads the product through the service, so the response has the same shape as a
 * GET. Delete removes child rows before the product row in one transaction and turns integrity
 * violations into a DeleteConstraintException.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.Product.ProductType;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.SpecDefinitionPayload;
import run.halo.app.ecommerce.model.SpecValuePayload;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Registered as a Spring bean so it can be picked up as a CustomEndpoint; Lombok builds a
 * constructor that takes every final field.
 */
@Component
@RequiredArgsConstructor
class ProductConsoleRouter implements CustomEndpoint {

    /**
     * Shared by all five operations so they appear as one group in the generated API docs.
     */
    private static final String TAG = "EcommerceProductConsole";

    private final ProductRepository productRepository;
    private final ProductCategoryRepository productCategoryRepository;
    private final ProductDescriptionRepository productDescriptionRepository;
    private final ProductImageRepository productImageRepository;
    private final ProductVariantRepository productVariantRepository;
    /**
     * Each write path builds its own TransactionalOperator from this manager on every call instead
     * of sharing one.
     */
    private final ReactiveTransactionManager txManager;
    private final ProductConsoleService productConsoleService;
    /**
     * Used only for the bulk status update that archives variants by id.
     */
    private final R2dbcEntityTemplate entityTemplate;
    /**
     * Applies bean validation to bound query objects and request bodies before the hand-written
     * checks in validateRequest run.
     */
    private final Validator validator;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A generic type such as Page<ProductResponse> has no class literal, so this empty local
        // subtype stands for it in the list route's response schema.
        abstract class ProductConsolePage implements Page<ProductResponse> {}

        return SpringdocRouteBuilder.route()
            .GET("products", this::listProducts, builder -> {
                builder.operationId("listEcommerceProducts")
                    .description("List products.")
                    .tag(TAG)
                    .response(responseBuilder()
                        .implementation(ProductConsolePage.class));
                // Adds the paging and sort parameters to the docs, then the filter parameters of
                // the service's query type.
                PageableUtils.buildParameters(builder);
                ProductConsoleService.ProductConsoleQuery.buildParameters(builder);
            })
            .GET("products/{id}", this::getProduct, builder -> builder
                .operationId("getEcommerceProduct")
                .description("Get a single product by ID.")
                .tag(TAG)
                .parameter(parameterBuilder().name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementation(ProductResponse.class))
            )
            .POST("products", this::createProduct, builder -> builder
                .operationId("createEcommerceProduct")
                .description("Create a new product.")
                .tag(TAG)
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))
                    )
                )
                .response(responseBuilder()
                    .implementation(ProductResponse.class))
            )
            .PUT("products/{id}", this::updateProduct, builder -> builder
                .operationId("updateEcommerceProduct")
                .description("Update an existing product.")
                .tag(TAG)
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))
                    )
                )
                .response(responseBuilder()
                    .implementation(ProductResponse.class))
            )
            .DELETE("products/{id}", this::deleteProduct, builder -> builder
                .operationId("deleteEcommerceProduct")
                .description("Delete a product and its related resources.")
                .tag(TAG)
                .parameter(parameterBuilder().name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class)
                )
                .response(responseBuilder()
                    .implementation(Void.class))
            )
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Binds these routes to the console ecommerce API group and version.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> listProducts(ServerRequest serverRequest) {
        // Query parameters are bound onto the service's query type. A validation failure becomes a
        // RequestBodyValidationException error and never reaches the service.
        var queryProducts = serverRequest.bind(
                ProductConsoleService.ProductConsoleQuery.class
            )
            .flatMap(query -> {
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> {
                // Paging is read from the raw exchange; when the request names no sort, the
                // highest ids come first.
                var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending());
                return productConsoleService.query(query, pageable);
            });
        return ServerResponse.ok()
            .body(queryProducts, new ParameterizedTypeReference<Page<ProductResponse>>() {});
    }

    private Mono<ServerResponse> getProduct(ServerRequest request) {
        // A non-numeric id throws here, before any reactive chain exists, so the 400 comes
        // straight from the handler.
        long id = parseId(request);
        Mono<ProductResponse> getProduct = productConsoleService.getById(id);
        return ServerResponse.ok().body(getProduct, ProductResponse.class);
    }

    private Mono<ServerResponse> createProduct(ServerRequest request) {
        // Bean validation runs first. The stricter rules in validateRequest run inside the
        // overload below, so an exception thrown there becomes an error signal of this flatMap.
        return request.bodyToMono(ProductRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> createProduct(body)
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    /**
     * Validation throws synchronously. The category check must complete empty before the deferred
     * block builds and saves anything, so a missing category stops the request with nothing
     * written.
     */
    private Mono<ProductResponse> createProduct(ProductRequest requestModel) {
        validateRequest(requestModel);
        return ensureCategoryExists(requestModel.categoryId())
            .then(Mono.defer(() -> {
                // The cover is the first non-blank image URL. For example, images ["", "a.png",
                // "b.png"] give "a.png"; the cover is null when there is none.
                var cover = deriveCoverImageUrl(requestModel);

                var product = Product.builder()
                    .title(requestModel.title())
                    .handle(requestModel.handle())
                    .description(requestModel.description())
                    .coverImageUrl(cover)
                    .productType(requestModel.productType())
                    .specDefinition(SpecDefinitionPayload.to(requestModel.specDefinition()))
                    .categoryId(requestModel.categoryId())
                    .status(requestModel.status())
                    .externalLinkUrl(
                        requestModel.productType() == ProductType.EXTERNAL
                            ? requestModel.externalLinkUrl()
                            : null
                    )
                    .build();

                // Saving the product, syncing its children and writing the price range form one
                // transaction, so a failure in any step also rolls back the product insert. The
                // final getById runs after the transaction, outside it.
                var tx = TransactionalOperator.create(txManager);
                return productRepository.save(product)
                    .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                        .then(updatePriceRange(saved)))
                    .as(tx::transactional);
            }))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    private Mono<ServerResponse> updateProduct(ServerRequest request) {
        // Parsed eagerly, as in getProduct, so a bad id fails before the body is read.
        long id = parseId(request);
        return request.bodyToMono(ProductRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> updateProduct(id, body)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    /**
     * Unlike create, the category check sits outside the transaction, which covers only loading,
     * saving and syncing. A missing product ends in 404 before anything is written.
     */
    private Mono<ProductResponse> updateProduct(Long id, ProductRequest requestModel) {
        validateRequest(requestModel);
        var tx = TransactionalOperator.create(txManager);
        return ensureCategoryExists(requestModel.categoryId())
            .then(productRepository.findById(id)
                .switchIfEmpty(Mono.error(
                    new ResponseStatusException(HttpStatus.NOT_FOUND, "Product not found")))
                .flatMap(existing -> {
                    var cover = deriveCoverImageUrl(requestModel);
                    // Each field set here is overwritten from the request, so a null description,
                    // specDefinition or categoryId clears the stored value.
                    existing.setTitle(requestModel.title());
                    existing.setDescription(requestModel.description());
                    existing.setCoverImageUrl(cover);
                    existing.setProductType(requestModel.productType());
                    existing.setSpecDefinition(
                        SpecDefinitionPayload.to(requestModel.specDefinition()));
                    existing.setCategoryId(requestModel.categoryId());
                    existing.setStatus(requestModel.status());
                    existing.setExternalLinkUrl(
                        requestModel.productType() == ProductType.EXTERNAL
                            ? requestModel.externalLinkUrl()
                            : null
                    );

                    return productRepository.save(existing);
                })
                .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                    .then(updatePriceRange(saved)))
                .as(tx::transactional)
            )
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    private Mono<ServerResponse> deleteProduct(ServerRequest request) {
        long id = parseId(request);
        // Description, image and variant rows are deleted concurrently, and the product row only
        // after all three complete. All of this runs in one transaction, so a failure leaves the
        // product intact.
        var tx = TransactionalOperator.create(txManager);
        // A missing product gives 404 rather than a silent 204.
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(
                new ResponseStatusException(HttpStatus.NOT_FOUND, "Product not found")))
            .flatMap(product -> Mono.when(
                    productDescriptionRepository.deleteByProductId(id),
                    productImageRepository.deleteByProductId(id),
                    productVariantRepository.deleteByProductId(id)
                )
                .then(productRepository.deleteById(id))
                .as(tx::transactional)
            )
            .onErrorMap(DataIntegrityViolationException.class, t -> new DeleteConstraintException())
            .then(ServerResponse.noContent().build());
    }

    private Mono<Void> syncAssociations(Long productId, ProductRequest requestModel) {
        // Runs the three syncs concurrently and completes when all of them have. An error from any
        // one fails the whole call and therefore the surrounding transaction.
        return Mono.when(
            syncDescription(productId, requestModel.content()),
            syncImages(productId, requestModel.images()),
            syncProductVariants(productId, requestModel.productVariants())
        );
    }

    /**
     * Null, empty or whitespace-only content removes the product's description instead of storing
     * blank text.
     */
    private Mono<Void> syncDescription(Long productId, String content) {
        if (!StringUtils.hasText(content)) {
            return productDescriptionRepository.deleteByProductId(productId);
        }

        // An existing description row is reused and its content overwritten rather than inserting
        // another row.
        return productDescriptionRepository.findByProductId(productId)
            // A new description is inserted here and completes empty, skipping the update below.
            .switchIfEmpty(Mono.defer(() -> {
                var description = ProductDescription.builder()
                    .productId(productId)
                    .content(content)
                    .build();
                return productDescriptionRepository.save(description)
                    .then(Mono.empty());
            }))
            .flatMap(existing -> {
                existing.setContent(content);
                return productDescriptionRepository.save(existing).then();
            });
    }

    /**
     * Images are replaced wholesale: every row for the product is deleted first, then the
     * non-blank URLs are inserted again.
     */
    private Mono<Void> syncImages(Long productId, List<String> payloads) {
        var sanitized = payloads == null ? List.<String>of() : payloads;
        var filtered = sanitized.stream()
            .filter(StringUtils::hasText)
            .toList();

        return productImageRepository.deleteByProductId(productId)
            .thenMany(productImageRepository.saveAll(Flux.fromIterable(
                IntStream.range(0, filtered.size())
                    .mapToObj(i -> ProductImage.builder()
                        .productId(productId)
                        .imageUrl(filtered.get(i))
                        .sortOrder(i)
                        .build())
                    .toList())))
            .then();
    }

    /**
     * Reconciles the stored variants with the request. A payload with an id updates that variant,
     * a payload without one creates a new variant, and stored variants the request leaves out are
     * archived.
     */
    private Mono<Void> syncProductVariants(Long productId,
        List<ProductRequest.ProductVariantPayload> payloads) {
        var sanitized = payloads == null ? List.<ProductRequest.ProductVariantPayload>of() : payloads;
        return productVariantRepository.findByProductId(productId)
            .collectList()
            .flatMap(existingVariants -> {
                // Keyed by id so each payload id can be matched directly; stored variants without
                // an id are left out of the map.
                var existingById = existingVariants.stream()
                    .filter(variant -> variant.getId() != null)
                    .collect(Collectors.toMap(ProductVariant::getId, variant -> variant));

                var toPersist = new ArrayList<ProductVariant>();
                var retainedIds = new HashSet<Long>();

                for (var payload : sanitized) {
                    var payloadId = payload.id();
                    // For example, with stored ids 1, 2, 3 and payload ids 1, null, 3, variants 1
                    // and 3 are updated, one new variant is inserted and variant 2 is archived.
                    if (payloadId != null) {
                        var existing = existingById.get(payloadId);
                        // An id that is not one of this product's variants is rejected, so a
                        // request cannot edit another product's variants.
                        if (existing == null) {
                            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                                "Product variant " + payloadId + " does not belong to product "
                                    + productId));
                        }
                        // retainedIds also guards against duplicates: a second payload with the
                        // same id gives 400 instead of applying two payloads to one row.
                        if (!retainedIds.add(payloadId)) {
                            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                                "Duplicated product variant id " + payloadId + " in request"));
                        }
                        toPersist.add(applyVariantPayload(productId, payload, existing));
                    } else {
                        toPersist.add(applyVariantPayload(productId, payload, new ProductVariant()));
                    }
                }

                // Variants missing from the request are archived rather than deleted.
                var idsToArchive = existingById.keySet().stream()
                    .filter(id -> !retainedIds.contains(id))
                    .toList();

                // Saves run before archiving, and each step is skipped when it has nothing to do.
                var persistMono = toPersist.isEmpty()
                    ? Mono.<Void>empty()
                    : productVariantRepository.saveAll(toPersist).then();

                var archiveMono = idsToArchive.isEmpty()
                    ? Mono.<Void>empty()
                    : updateVariantStatus(ProductVariantStatus.ARCHIVED, idsToArchive)
                        .then();

                return persistMono.then(archiveMono);
            });
    }

    private Mono<Long> updateVariantStatus(ProductVariantStatus status,
        Collection<Long> ids) {
        // An empty id list completes empty without issuing an UPDATE that has an empty IN clause.
        if (CollectionUtils.isEmpty(ids)) {
            return Mono.empty();
        }
        // Issues one UPDATE that sets the status for all given ids and emits the number of
        // affected rows.
        return entityTemplate.update(ProductVariant.class)
            .matching(Query.query(Criteria.where("id").in(ids)))
            .apply(Update.update("status", status));
    }

    /**
     * Writes the payload onto target and returns it. The same path serves both a loaded variant
     * and a fresh ProductVariant, so every field set here overwrites the stored value.
     */
    private ProductVariant applyVariantPayload(Long productId,
        ProductRequest.ProductVariantPayload payload, ProductVariant target) {
        target.setProductId(productId);
        target.setSpecValues(payload.specValues() == null
            ? List.of()
            : SpecValuePayload.to(payload.specValues()));
        target.setPrice(payload.price());
        target.setOriginalPrice(payload.originalPrice());
        // A missing trackInventory becomes false, a missing stock 0 and a missing status DRAFT, so
        // these columns never receive nulls from this method.
        target.setTrackInventory(payload.trackInventory() != null
            ? payload.trackInventory()
            : Boolean.FALSE);
        target.setStock(payload.stock() != null
            ? payload.stock()
            : 0);
        target.setSkuCode(payload.skuCode());
        target.setBarcode(payload.barcode());
        // Only shippingProfileId is left untouched when absent, so an updated variant keeps its
        // old profile. The other fields below take the payload value even when it is null.
        if (payload.shippingProfileId() != null) {
            target.setShippingProfileId(payload.shippingProfileId());
        }
        target.setIsShippingRequired(payload.shippingRequired());
        target.setWeightG(payload.weightG());
        target.setLengthMm(payload.lengthMm());
        target.setWidthMm(payload.widthMm());
        target.setHeightMm(payload.heightMm());
        target.setImageUrl(payload.imageUrl());
        target.setStatus(payload.status() != null
            ? payload.status()
            : ProductVariantStatus.DRAFT);
        return target;
    }

    /**
     * Re-reads the variants after the sync has written them and drops archived ones, so removed
     * variants no longer count toward the range.
     */
    private Mono<Product> updatePriceRange(Product product) {
        return productVariantRepository.findByProductId(product.getId())
            .filter(variant -> variant.getStatus() != ProductVariantStatus.ARCHIVED)
            .collectList()
            .flatMap(variants -> {
                var summary = summarizePricing(variants);
                product.setMinPrice(summary.minPrice());
                product.setMaxPrice(summary.maxPrice());
                product.setMinOriginalPrice(summary.minOriginalPrice());
                product.setMaxOriginalPrice(summary.maxOriginalPrice());
                return productRepository.save(product);
            });
    }

    /**
     * Each bound ignores variants whose value is null. For example, prices 10, null, 5 give min 5
     * and max 10, and if every price is null both bounds are null. Original prices are summarised
     * the same way, independently of price.
     */
    private PriceSummary summarizePricing(List<ProductVariant> variants) {
        BigDecimal minPrice = variants.stream()
            .map(ProductVariant::getPrice)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);
        BigDecimal maxPrice = variants.stream()
            .map(ProductVariant::getPrice)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);
        BigDecimal minOriginalPrice = variants.stream()
            .map(ProductVariant::getOriginalPrice)
            .filter(Objects::nonNull)
            .min(Comparator.naturalOrder())
            .orElse(null);
        BigDecimal maxOriginalPrice = variants.stream()
            .map(ProductVariant::getOriginalPrice)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);

        return new PriceSummary(minPrice, maxPrice, minOriginalPrice, maxOriginalPrice);
    }

    /**
     * A null category is allowed and skips the lookup; an id that does not exist fails with 400.
     */
    private Mono<Void> ensureCategoryExists(Long categoryId) {
        if (categoryId == null) {
            return Mono.empty();
        }
        return productCategoryRepository.existsById(categoryId)
            .flatMap(exists -> exists
                ? Mono.empty()
                : Mono.error(
                    new ResponseStatusException(HttpStatus.BAD_REQUEST, "Category not found")));
    }

    /**
     * Throws rather than returning an error Mono; callers run it inside a flatMap, where the
     * exception becomes an error signal.
     */
    private void validateRequest(ProductRequest requestModel) {
        if (requestModel == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.title())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "title is required");
        }
        if (requestModel.productType() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "productType is required");
        }
        if (requestModel.status() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "status is required");
        }
        // Zero or negative ids fail here, before the category lookup is tried.
        if (requestModel.categoryId() != null && requestModel.categoryId() <= 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "categoryId must be greater than zero");
        }
        if (requestModel.productType() == ProductType.EXTERNAL) {
            var url = requestModel.externalLinkUrl();
            if (!StringUtils.hasText(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "externalLinkUrl is required and must start with http/https for EXTERNAL product");
            }
            if (requestModel.productVariants() != null && !requestModel.productVariants().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "EXTERNAL product should not have SKUs");
            }
        }
        // The first variant without a price aborts validation with 400, so no part of the request
        // is saved.
        if (requestModel.productVariants() != null) {
            requestModel.productVariants().forEach(variant -> {
                if (variant.price() == null) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "variant price is required");
                }
            });
        }
    }

    /**
     * Any id string that does not parse as a long, including one too large for it, gives 400
     * instead of a server error.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid product id");
        }
    }

    /**
     * Returns the first non-blank image URL, which is the same image syncImages stores at
     * sortOrder 0.
     */
    private String deriveCoverImageUrl(ProductRequest requestModel) {
        var images = requestModel.images();
        if (images == null || images.isEmpty()) {
            return null;
        }
        return images.stream()
            .filter(StringUtils::hasText)
            .findFirst()
            .orElse(null);
    }

    /**
     * Carries the four bounds from summarizePricing to updatePriceRange; any of them may be null.
     */
    private record PriceSummary(BigDecimal minPrice, BigDecimal maxPrice,
        BigDecimal minOriginalPrice, BigDecimal maxOriginalPrice) {

    }
}
