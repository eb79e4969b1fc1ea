/*
 * Turns the query string of a functional-endpoint request into a Spring Data Pageable, with a
 * fallback sort variant, and describes those same parameters in springdoc operation docs. A
 * MethodParameter reflected from a private method carries the @PageableDefault defaults into one
 * shared resolver. That resolver is configured once for 1-based page numbers and a 100-item page
 * cap.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.lang.reflect.Method;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.core.MethodParameter;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.data.web.ReactivePageableHandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

public enum PageableUtils {
    ;

    private static final MethodParameter PAGEABLE_METHOD_PARAMETER;

    private static final ReactivePageableHandlerMethodArgumentResolver PAGEABLE_RESOLVER;

    static {
        // If the reflective lookup fails, class initialization fails, so any use of this class
        // would throw.
        try {
            Method method = PageableUtils.class.getDeclaredMethod("dummy", Pageable.class);
            PAGEABLE_METHOD_PARAMETER = MethodParameter.forParameter(method.getParameters()[0]);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        var pageableResolver = new ReactivePageableHandlerMethodArgumentResolver();
        // webPageable默认或基于0的页码; 应基于1
        pageableResolver.setOneIndexedParameters(true);
        // 每页最多100条
        pageableResolver.setMaxPageSize(100);
        PAGEABLE_RESOLVER = pageableResolver;
    }

    // 仅供反射取得带@PageableDefault的参数
    private static void dummy(@PageableDefault Pageable ignored) {
    }

    public static Pageable resolvePageable(ServerWebExchange exchange) {
        // Every call goes through the same resolver and parameter; for example ?page=2&size=500
        // yields page index 1 with size 100.
        return PAGEABLE_RESOLVER
            .resolveArgumentValue(PAGEABLE_METHOD_PARAMETER, null, exchange);
    }

    public static Pageable resolvePageable(ServerWebExchange exchange,
                                           Sort fallbackSort) {
        var pageable = resolvePageable(exchange);
        // The fallback applies only when the request gave no sort; page number and size are kept
        // as resolved.
        if (pageable.getSort().isUnsorted()) {

            // An unpaged result stays unpaged but still gets the fallback sort.
            return pageable.isPaged() ? PageRequest.of(pageable.getPageNumber(),
                pageable.getPageSize(), fallbackSort) : Pageable.unpaged(fallbackSort);
        }
        return pageable;
    }

    /**
     * These entries mirror what resolvePageable reads; sort is documented as an array because it
     * may be repeated.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(
            parameterBuilder().name("page")
                    .description("Page number (1-based)")
                    .in(ParameterIn.QUERY)
                    .implementation(Integer.class));
        builder.parameter(parameterBuilder()
                .name("size")
                .description("Page size")
                .in(ParameterIn.QUERY)
                .implementation(Integer.class));
        builder.parameter(parameterBuilder()
                .name("sort")
                .description(
                        "Sorting criteria in the format: property(,asc|desc). "
                                + "Default sort order is ascending. "
                                + "Multiple sort criteria are supported.")
                .in(ParameterIn.QUERY)
                .implementationArray(String.class));
    }
}
