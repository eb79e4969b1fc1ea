/*
 * Pages through published products for the user-facing catalogue, filtering by title keyword and
 * category subtree. Products are mapped straight from their table rows, with no description, image
 * or variant lookups. As in the console service, the count query runs only when
 * ReactivePageableExecutionUtils cannot derive the total from the page.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductUcService;

/**
 * Implementation of {@link ProductUcService}.
 */
@Service
@AllArgsConstructor
class ProductUcServiceImpl implements ProductUcService {

    private final R2dbcEntityTemplate entityTemplate;

    private final ProductCategoryService productCategoryService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable) {
        return this.buildQuery(query)
            .flatMap(q -> this.entityTemplate.select(q.with(pageable), Product.class)
                .map(ProductResponse::mapProduct)
                .collectList()
                .flatMap(content -> {
                    var count = this.entityTemplate.count(q, Product.class);
                    return ReactivePageableExecutionUtils.getPage(content, pageable, count);
                })
            );
    }

    private Mono<Query> buildQuery(ProductUcQuery query) {
        var criteria = new ArrayList<Criteria>();

        // PUBLISHED is always required, so products in any other status never reach this list,
        // whatever the request holds.
        criteria.add(Criteria.where("status").is(Product.ProductStatus.PUBLISHED));

        if (StringUtils.hasText(query.keyword())) {
            // Unlike the console search, the keyword is not trimmed and only the title is
            // searched, case-insensitively.
            criteria.add(Criteria.where("title").like("%" + query.keyword() + "%")
                .ignoreCase(true)
            );
        }

        // The category itself is included along with its descendants
        Mono<Void> categoryCriteriaMono = Mono.empty();
        if (query.categoryId() != null) {
            // The category's own id and its descendants are added as an IN filter once they
            // arrive, and fromSupplier below builds the Query only after that, so the filter is
            // included.
            categoryCriteriaMono = this.productCategoryService.getDescendantCategoryIds(
                    query.categoryId()
                )
                .startWith(query.categoryId())
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
                .doOnNext(categoryIds -> criteria.add(Criteria.where("categoryId").in(categoryIds)))
                .then();
        }

        return categoryCriteriaMono.then(Mono.fromSupplier(
                () -> Query.query(Criteria.from(criteria)))
        );
    }

}
