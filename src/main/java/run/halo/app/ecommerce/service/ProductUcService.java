/*
 * Declares a reactive, paged product query that takes an optional keyword and an optional category
 * filter. It also adds those two filters as optional query parameters to an OpenAPI operation
 * built with springdoc's functional builder.
 */
package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Positive;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;

public interface ProductUcService {

    /**
     * Emits one page of product responses for the given filters and paging; either field of the
     * query may be null.
     */
    Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable);

    /**
     * Query parameters for product listing.
     *
     * @param keyword search keyword
     * @param categoryId category ID
     */
    record ProductUcQuery(@Nullable String keyword, @Nullable @Positive Long categoryId) {
        /**
         * Chains two optional query parameters onto the given builder and returns nothing, so it
         * only changes the builder it is handed; the parameter names match the record component
         * names.
         */
        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("The search keyword, only supports product title search")
                    .required(false)
                    .implementation(String.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description("The category ID. Descendant categories will be included"
                        + " in the search.")
                    .required(false)
                    .implementation(Long.class));
        }
    }

}
