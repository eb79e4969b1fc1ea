/*
 * Serves the console's product list and single-product view: it builds a filter query from the
 * request, pages through products with R2dbcEntityTemplate and enriches each product with its
 * description, images and variants. toResponses does the enrichment in three batched lookups keyed
 * by product id, so a page costs three extra queries rather than three per product. The filter
 * builder may first resolve a category subtree asynchronously, which is why it returns a
 * Mono<Query> and the query is assembled only after that step finishes.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductConsoleService;

/**
 * Implementation of {@link ProductConsoleService}.
 */
@Service
@AllArgsConstructor
class ProductConsoleServiceImpl implements ProductConsoleService {

    private final R2dbcEntityTemplate entityTemplate;

    private final ProductRepository productRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductImageRepository productImageRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductCategoryService productCategoryService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable) {
        // The page's products are enriched in one batch. ReactivePageableExecutionUtils subscribes
        // to the count query only when the total cannot be worked out from the page itself; for
        // example, a first page of size 20 that holds 7 rows gives a total of 7 without counting.
        return this.buildQuery(query)
            .flatMap(q -> this.entityTemplate.select(q.with(pageable), Product.class)
                .collectList()
                .flatMapMany(this::toResponses)
                .collectList()
                .flatMap(products -> {
                    var getCount = this.entityTemplate.count(q, Product.class);
                    return ReactivePageableExecutionUtils.getPage(products, pageable, getCount);
                })
            );
    }

    @Override
    public Mono<ProductResponse> getById(Long id) {
        // An unknown id completes empty.
        return this.productRepository.findById(id)
            .flatMap(this::toResponse);
    }

    private Mono<ProductResponse> toResponse(Product product) {
        // single holds because toResponses emits exactly one response per input product, in input
        // order.
        return this.toResponses(List.of(product))
            .single();
    }

    private Flux<ProductResponse> toResponses(List<Product> products) {
        // An empty page returns early, so none of the three IN lookups is issued with an empty id
        // list.
        if (products.isEmpty()) {
            return Flux.empty();
        }

        // The three lookups below are only assembled here, and Mono.zip subscribes to all of them
        // at once. Descriptions are keyed one per product, so a later row for the same id replaces
        // an earlier one. Images, already sorted by sortOrder, and variants are grouped into
        // immutable lists per product.
        var productIds = products.stream().map(Product::getId).toList();

        // 关联查询描述
        var descriptionMapMono =
            this.productDescriptionRepository.findByProductIdIn(productIds)
                .collectMap(ProductDescription::getProductId);

        // 关联查询图片
        var imageMapMono =
            this.productImageRepository.findByProductIdInOrderBySortOrderAsc(productIds)
                .collectMultimap(ProductImage::getProductId)
                .map(multimap -> multimap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue()))
                ));

        // 关联查询变体
        var variantMapMono =
            this.productVariantRepository.findByProductIdIn(productIds)
                .collectMultimap(ProductVariant::getProductId)
                .map(multimap -> multimap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue()))
                ));

        // 合并数据
        return Mono.zip(descriptionMapMono, imageMapMono, variantMapMono)
            .flatMapMany(tuple -> {
                var descriptionMap = tuple.getT1();
                var imageMap = tuple.getT2();
                var variantMap = tuple.getT3();

                // Products keep their page order; a product with no description gets null, and one
                // with no images or variants gets an empty list.
                return Flux.fromIterable(products)
                    .map(product -> ProductResponse.mapProduct(
                        product,
                        descriptionMap.get(product.getId()),
                        imageMap.getOrDefault(product.getId(), List.of()),
                        variantMap.getOrDefault(product.getId(), List.of())
                    ));
            });
    }

    private Mono<Query> buildQuery(ProductConsoleQuery query) {
        // Every criterion added to this list is later combined with AND.
        var criteria = new ArrayList<Criteria>();

        // 关键字搜索（标题或描述）
        if (StringUtils.hasText(query.keyword())) {
            // The trimmed keyword is matched as a case-insensitive substring of title or
            // description.
            var keyword = query.keyword().trim();
            // nested, so that the other filters apply to both matches
            criteria.add(Criteria.empty().and(
                Criteria.where("title").like("%" + keyword + "%")
                    .ignoreCase(true)
                    .or(Criteria.where("description").like("%" + keyword + "%")
                        .ignoreCase(true)
                    )
            ));
        }

        // 商品类型
        if (!CollectionUtils.isEmpty(query.types())) {
            criteria.add(Criteria.where("productType").in(query.types()));
        }

        // 商品状态
        if (!CollectionUtils.isEmpty(query.statuses())) {
            criteria.add(Criteria.where("status").in(query.statuses()));
        }

        // 分类（包括该分类自身及其所有后代）
        Mono<Void> categoryCriteriaMono = Mono.empty();
        if (query.categoryId() != null) {
            // The requested category is put first in the id list, so products filed directly under
            // it match along with those in any descendant category; doOnNext adds the criterion to
            // the list only once the ids arrive.
            categoryCriteriaMono = this.productCategoryService.getDescendantCategoryIds(
                    query.categoryId()
                )
                .startWith(query.categoryId())
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
                .doOnNext(categoryIds -> criteria.add(Criteria.where("categoryId").in(categoryIds)))
                .then();
        }

        // Mono.fromSupplier defers building the Query until categoryCriteriaMono has completed; a
        // Query built eagerly would miss the category criterion added asynchronously. Without a
        // category id, the empty Mono completes at once.
        return categoryCriteriaMono.then(Mono.fromSupplier(
                () -> Query.query(Criteria.from(criteria)))
        );
    }

}
