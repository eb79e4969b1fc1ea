/*
 * Declares the console-side product lookups: a paged, filtered listing and a fetch by id, both
 * returned as reactive ProductResponse values. The nested ProductConsoleQuery record carries the
 * optional filters. It limits the keyword to 100 characters and requires non-null elements inside
 * the status and type lists, and its static helper documents those same filters for an OpenAPI
 * operation.
 */
package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product.ProductStatus;
import run.halo.app.ecommerce.entity.Product.ProductType;
import run.halo.app.ecommerce.model.ProductResponse;

public interface ProductConsoleService {

    Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable);

    Mono<ProductResponse> getById(Long productId);

    /**
     * Query parameters for admin product.
     */
    record ProductConsoleQuery(@Nullable @Size(max = 100) String keyword, @Nullable Long categoryId,
        @Nullable List<@NotNull ProductStatus> statuses, @Nullable List<@NotNull ProductType> types) {

        /**
         * Adds four optional query parameters to the given springdoc operation builder, named
         * after the record's components. keyword and categoryId are documented as single String
         * and Long values, while statuses and types are documented as arrays of their enum types.
         */
        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("The search keyword")
                    .required(false)
                    .implementation(String.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description("The category id")
                    .required(false)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("statuses")
                    .description("The product statuses")
                    .required(false)
                    .implementationArray(ProductStatus.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("types")
                    .description("The product types")
                    .required(false)
                    .implementationArray(ProductType.class));
        }
    }

}
