/*
 * Serves console HTTP endpoints to create, update, delete, fetch and list product categories, with
 * each handler taking data from the request and passing it to the category service. The route
 * function built in endpoint() maps each path and method to a private handler and also attaches
 * OpenAPI metadata through Springdoc. groupVersion() returns the API group and version reported
 * for these routes. Handlers that take an id parse it with parseId before calling the service, so
 * a non-numeric id becomes a 400 error and never reaches the service.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.extension.GroupVersion;

/**
 * Registered as a Spring bean, and its only dependency, the category service, is supplied through
 * the Lombok-generated constructor.
 */
@Controller
@AllArgsConstructor
class ProductCategoryConsoleRouter implements CustomEndpoint {

    private final ProductCategoryService categoryService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route pairs a handler with its documentation. DELETE documents a 204 with no body,
        // which matches deleteCategory. The list route documents an array and an optional tree
        // query flag.
        return SpringdocRouteBuilder.route()
            .POST("/product-categories", this::createCategory,
                builder -> builder.operationId("CreateProductCategory")
                    .tag("ProductCategory")
                    .description("创建产品分类")
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(ProductCategoryRequest.class))
                    .response(responseBuilder().responseCode("200")
                        .implementation(ProductCategoryResponse.class)))
            .PUT("/product-categories/{id}", this::updateCategory,
                builder -> builder.operationId("UpdateProductCategory")
                    .tag("ProductCategory")
                    .description("更新产品分类")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id").required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(ProductCategoryRequest.class))
                    .response(responseBuilder().responseCode("200")
                        .implementation(ProductCategoryResponse.class)))
            .DELETE("/product-categories/{id}", this::deleteCategory,
                builder -> builder.operationId("DeleteProductCategory")
                    .tag("ProductCategory")
                    .description("删除产品分类")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id").required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().responseCode("204")))
            .GET("/product-categories/{id}", this::getCategory,
                builder -> builder.operationId("GetProductCategory")
                    .tag("ProductCategory")
                    .description("获取产品分类详情")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id").required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().responseCode("200")
                        .implementation(ProductCategoryResponse.class)))
            .GET("/product-categories", this::listCategories,
                builder -> builder.operationId("ListProductCategories")
                    .tag("ProductCategory")
                    .description("获取所有产品分类(平铺列表)")
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("tree")
                        .description("Whether to return categories in a tree structure")
                        .required(false)
                        .implementation(Boolean.class))
                    .response(responseBuilder().responseCode("200")
                        .implementationArray(ProductCategoryResponse.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // The fixed string is parsed into group "console.api.ecommerce.halo.run" and version
        // "v1alpha1".
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> createCategory(ServerRequest request) {
        // The JSON body is decoded into a ProductCategoryRequest and passed to the service. The
        // result it emits is written back as JSON with status 200.
        return request.bodyToMono(ProductCategoryRequest.class)
            .flatMap(categoryService::create)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> updateCategory(ServerRequest request) {
        // parseId runs as soon as the handler is invoked, before the body is subscribed to. A bad
        // id therefore throws right away, and the body is never read.
        var id = parseId(request);
        return request.bodyToMono(ProductCategoryRequest.class)
            .flatMap(req -> categoryService.update(id, req))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> deleteCategory(ServerRequest request) {
        var id = parseId(request);
        // then() waits for the delete to complete and only then emits the 204. If the delete
        // fails, that error propagates in place of the 204.
        return categoryService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getCategory(ServerRequest request) {
        var id = parseId(request);
        // If getById completes empty, flatMap also stays empty, so switchIfEmpty turns a missing
        // category into a 404.
        return categoryService.getById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> listCategories(ServerRequest request) {
        // defer postpones reading the query and choosing the service call until subscription. For
        // example, ?tree=true calls listTree. Both ?tree=yes and a missing parameter evaluate to
        // false, because parseBoolean accepts only "true" in any case, so they call listAll.
        Flux<ProductCategoryResponse> categories = Flux.defer(() -> {
            var tree = request.queryParam("tree")
                .map(Boolean::parseBoolean)
                .orElse(false);
            if (tree) {
                return categoryService.listTree();
            }
            return categoryService.listAll();
        });
        // The flux is streamed as the response body with status 200. Its element type is given so
        // the writer can serialize each item.
        return ServerResponse.ok().body(categories, ProductCategoryResponse.class);
    }

    private long parseId(ServerRequest request) {
        try {
            // For example, "42" parses to 42L. Values such as "abc", or a number outside the long
            // range, throw NumberFormatException, which is rethrown as a 400 with a fixed message.
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid category id");
        }
    }
}
