/*
 * Manages product categories through a reactive repository: it checks slugs and parent links
 * before writes and builds a parent–child tree on read. Create and update first run validations
 * that fail with an error signal, then save. Update also walks up the new parent's ancestor chain.
 * Delete refuses categories that still have children. Tree listing loads every category once and
 * links them in memory. Descendant lookup queries one level of children at a time until a level
 * comes back empty.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.exception.CategoryHasChildrenException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;

/**
 * Implementation of {@link ProductCategoryService}.
 */
@Service
@AllArgsConstructor
class ProductCategoryServiceImpl implements ProductCategoryService {

    private final ProductCategoryRepository categoryRepository;
    /**
     * Used only for the id-only query in findIdByParentIds, which the repository interface does
     * not cover.
     */
    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Mono<ProductCategoryResponse> create(ProductCategoryRequest request) {
        // Passing null as excludeId means any category already holding this slug causes a
        // rejection. Mono.defer keeps the builder and the timestamps from running until both
        // validations have completed.
        return validateSlugUniqueness(request.getSlug(), null)
            .then(validateParentExists(request.getParentId()))
            .then(Mono.defer(() -> {
                var category = ProductCategory.builder()
                    .name(request.getName())
                    .slug(request.getSlug())
                    .description(request.getDescription())
                    .parentId(request.getParentId())
                    .createdAt(Instant.now())
                    .updatedAt(Instant.now())
                    .build();
                return this.categoryRepository.save(category);
            }))
            .map(this::toResponse);
    }

    @Override
    public Mono<ProductCategoryResponse> update(Long id, ProductCategoryRequest request) {
        // A missing id fails with IllegalArgumentException here, whereas getById simply completes
        // empty.
        return categoryRepository.findById(id)
            .switchIfEmpty(Mono.error(new IllegalArgumentException("分类不存在: " + id)))
            .flatMap(existing -> {
                // 不能将自己设为父分类
                if (id.equals(request.getParentId())) {
                    // The self-parent case is checked here because checkCircularReference only
                    // compares the parent's own ancestors with this id, not the parent itself.
                    return Mono.error(new ServerWebInputException("分类不能将自己设置为父分类"));
                }
                // Excluding this id lets a category keep its current slug without tripping the
                // uniqueness check.
                return validateSlugUniqueness(request.getSlug(), id)
                    .then(validateParentExists(request.getParentId()))
                    .then(checkCircularReference(id, request.getParentId()))
                    .thenReturn(existing);
            })
            .map(existing -> {
                // Update fields
                existing.setName(request.getName());
                // All four fields are overwritten from the request, so a null description or
                // parentId in the request clears the stored value.
                existing.setSlug(request.getSlug());
                existing.setDescription(request.getDescription());
                existing.setParentId(request.getParentId());
                existing.setUpdatedAt(Instant.now());
                return existing;
            })
            .flatMap(categoryRepository::save)
            .map(this::toResponse);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // existsByParentId emitting true is dropped by the filter, and the resulting empty signal
        // becomes CategoryHasChildrenException. Only a false result lets the delete run.
        return categoryRepository.existsByParentId(id)
            .filter(has -> !has)
            .switchIfEmpty(Mono.error(CategoryHasChildrenException::new))
            .then(categoryRepository.deleteById(id))
            .onErrorMap(DataIntegrityViolationException.class,
                e -> new DeleteConstraintException());
    }

    @Override
    public Mono<ProductCategoryResponse> getById(Long id) {
        return categoryRepository.findById(id)
            .map(this::toResponse);
    }

    @Override
    public Flux<ProductCategoryResponse> listAll() {
        return categoryRepository.findAll()
            .map(this::toResponse);
    }

    @Override
    public Flux<ProductCategoryResponse> listTree() {
        // 获取所有分类并构建树结构
        return categoryRepository.findAll()
            .collectList()
            .flatMapMany(categories -> {
                // 构建 ID -> response 映射
                var responseMap = new HashMap<Long, ProductCategoryResponse>();
                // Keyed by parent id; each entry lists the responses of that parent's direct
                // children.
                var childrenMap = new HashMap<Long, List<ProductCategoryResponse>>();

                for (ProductCategory category : categories) {
                    var response = toResponse(category);
                    responseMap.put(category.getId(), response);
                    // Roots have no parent entry; they are picked out later by the filter.
                    if (category.getParentId() != null) {
                        childrenMap.computeIfAbsent(category.getParentId(), k -> new ArrayList<>())
                            .add(response);
                    }
                }

                // 关联子分类到父分类
                for (var entry : childrenMap.entrySet()) {
                    // A child whose parent id is not among the loaded categories stays unattached.
                    // Since its parentId is non-null, it is not returned as a root either.
                    var parent = responseMap.get(entry.getKey());
                    if (parent != null) {
                        // Children are the same response objects stored in responseMap, so
                        // grandchildren appear at any depth through their parents.
                        parent.setChildren(entry.getValue());
                    }
                }

                // 返回根分类（parentId 为空的）
                return Flux.fromIterable(responseMap.values())
                    .filter(response -> {
                        // Scans the full entity list to find the matching entity and read its
                        // parentId. Roots come out in HashMap iteration order, not in any sorted
                        // order.
                        var categoryId = response.getId();
                        var category = categories.stream()
                            .filter(c -> c.getId().equals(categoryId))
                            .findFirst()
                            .orElse(null);
                        return category != null && category.getParentId() == null;
                    });
            });
    }

    /**
     * 获取指定分类的所有后代分类 IDs（不包括自身）
     * 按层级逐层查询子分类
     *
     * @param parentId 父分类 ID
     * @return 返回该分类所有后代的 ID 流
     */
    @Override
    public Flux<Long> getDescendantCategoryIds(Long parentId) {
        // Breadth-first search via expand. Example: 1 has children 2 and 3, and 2 has child 4. The
        // first level is [2,3], then {2,3} yields [4], then {4} yields an empty list, which the
        // filter drops, ending the expansion. The emitted ids are 2, 3, 4.
        return this.findIdByParentIds(Set.of(parentId))
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .expand(ids -> findIdByParentIds(ids)
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
            )
            .flatMapIterable(Function.identity());
    }

    private Flux<Long> findIdByParentIds(@Nullable Collection<Long> parentIds) {
        // A null or empty set short-circuits, so no query is built with an empty IN list.
        if (CollectionUtils.isEmpty(parentIds)) {
            return Flux.empty();
        }
        // Selects only the id column, mapped straight to Long.
        return entityTemplate.select(ProductCategory.class)
            .as(Long.class)
            .matching(Query.query(
                    Criteria.where("parentId").in(parentIds))
                .columns("id"))
            .all();
    }

    private Mono<Void> validateParentExists(Long parentId) {
        // A null parent means a root category, which is always allowed.
        if (parentId == null) {
            return Mono.empty();
        }
        return categoryRepository.existsById(parentId)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(new ServerWebInputException("父分类不存在: " + parentId));
                }
                return Mono.empty();
            });
    }

    /**
     * Recurses up from the proposed parent until it reaches a root or an ancestor equal to
     * categoryId. Example: moving 1 under 3, where 3's parent is 2 and 2's parent is 1: checking 3
     * gives parentId 2, then checking 2 gives parentId 1, so the move is rejected.
     */
    private Mono<Void> checkCircularReference(Long categoryId, Long parentId) {
        if (parentId == null) {
            return Mono.empty();
        }
        // 向上遍历父分类链检查是否会形成循环
        return categoryRepository.findById(parentId)
            .flatMap(parent -> {
                if (parent.getParentId() == null) {
                    return Mono.empty();
                }
                if (parent.getParentId().equals(categoryId)) {
                    return Mono.error(new ServerWebInputException("不能形成循环引用"));
                }
                return checkCircularReference(categoryId, parent.getParentId());
            });
    }

    private Mono<Void> validateSlugUniqueness(String slug, Long excludeId) {
        return categoryRepository.findBySlug(slug)
            .flatMap(existing -> {
                // With a null excludeId, equals is always false, so any match is an error.
                if (existing.getId().equals(excludeId)) {
                    return Mono.empty();
                }
                return Mono.error(new ServerWebInputException("分类别名已存在: " + slug));
            })
            .then();
    }

    private ProductCategoryResponse toResponse(ProductCategory category) {
        var response = new ProductCategoryResponse();
        response.setId(category.getId());
        response.setName(category.getName());
        response.setSlug(category.getSlug());
        response.setDescription(category.getDescription());
        response.setParentId(category.getParentId());
        response.setCreatedAt(category.getCreatedAt());
        response.setUpdatedAt(category.getUpdatedAt());
        // An empty list rather than null, so leaf categories serialize with empty children;
        // listTree replaces it for parents.
        response.setChildren(new ArrayList<>());
        return response;
    }

}
