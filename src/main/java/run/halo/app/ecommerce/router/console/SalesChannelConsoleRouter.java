/*
 * Exposes console HTTP routes to list, read, create, update and delete sales channels, each wired
 * to a handler method and described for the generated OpenAPI document. Handlers read the path id
 * and the JSON body, pass them to SalesChannelService and turn what it emits into a response.
 * Create and update first run the injected Validator on the decoded body, so the service only
 * receives bodies that have no validation errors.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.SalesChannelRequest;
import run.halo.app.ecommerce.model.SalesChannelResponse;
import run.halo.app.ecommerce.service.SalesChannelService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * 销售渠道控制台 API 路由。
 */
@Component
@RequiredArgsConstructor
class SalesChannelConsoleRouter implements CustomEndpoint {

    /**
     * Shared tag that groups all five operations together in the generated API documentation.
     */
    private static final String TAG = "EcommerceSalesChannelConsole";

    private final SalesChannelService salesChannelService;

    /**
     * Spring validator applied to the request body in create and update; any errors it reports are
     * raised as a RequestBodyValidationException.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // The API group and version under which these routes are registered alongside other custom
        // endpoints.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route binds an HTTP method and path to a handler and attaches springdoc metadata.
        // The 201 and 204 codes declared here match what createSalesChannel and deleteSalesChannel
        // return, so change both sides together.
        return SpringdocRouteBuilder.route()
            .GET("/sales-channels", this::listSalesChannels, builder -> builder
                .operationId("listSalesChannels")
                .tag(TAG)
                .description("获取所有销售渠道")
                .response(responseBuilder()
                    .implementationArray(SalesChannelResponse.class)))
            .GET("/sales-channels/{id}", this::getSalesChannel, builder -> builder
                .operationId("getSalesChannel")
                .tag(TAG)
                .description("根据 ID 获取销售渠道")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementation(SalesChannelResponse.class)))
            .POST("/sales-channels", this::createSalesChannel, builder -> builder
                .operationId("createSalesChannel")
                .tag(TAG)
                .description("创建销售渠道")
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .implementation(SalesChannelRequest.class))
                .response(responseBuilder()
                    .responseCode("201")
                    .implementation(SalesChannelResponse.class)))
            .PUT("/sales-channels/{id}", this::updateSalesChannel, builder -> builder
                .operationId("updateSalesChannel")
                .tag(TAG)
                .description("更新销售渠道")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .implementation(SalesChannelRequest.class))
                .response(responseBuilder()
                    .implementation(SalesChannelResponse.class)))
            .DELETE("/sales-channels/{id}", this::deleteSalesChannel, builder -> builder
                .operationId("deleteSalesChannel")
                .tag(TAG)
                .description("删除销售渠道")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .responseCode("204")))
            .build();
    }

    /**
     * Buffers every channel the service emits into one list before writing it, so an empty result
     * is answered with 200 and an empty JSON array.
     */
    private Mono<ServerResponse> listSalesChannels(ServerRequest request) {
        return salesChannelService.listAll()
            .collectList()
            .flatMap(channels -> ServerResponse.ok().bodyValue(channels));
    }

    private Mono<ServerResponse> getSalesChannel(ServerRequest request) {
        // The id is parsed as soon as the handler runs, so a value such as "abc" throws
        // NumberFormatException before the service is called.
        var id = Long.parseLong(request.pathVariable("id"));
        // If the service completes empty, flatMap never runs and this handler emits no response.
        return salesChannelService.getById(id)
            .flatMap(channel -> ServerResponse.ok().bodyValue(channel));
    }

    private Mono<ServerResponse> createSalesChannel(ServerRequest request) {
        return request.bodyToMono(SalesChannelRequest.class)
            .flatMap(body -> {
                // validateObject checks the whole decoded body. Any error ends the chain with an
                // exception, so create is skipped.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(salesChannelService::create)
            .flatMap(channel -> ServerResponse.status(HttpStatus.CREATED)
                .bodyValue(channel));
    }

    private Mono<ServerResponse> updateSalesChannel(ServerRequest request) {
        // The id is parsed before the body is read, so a malformed id fails without decoding the
        // body.
        var id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(SalesChannelRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> salesChannelService.update(id, body))
            .flatMap(channel -> ServerResponse.ok().bodyValue(channel));
    }

    private Mono<ServerResponse> deleteSalesChannel(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // `then` waits for the delete to complete and ignores any value it emits, then answers 204
        // with no body. An error from delete is passed on instead of the 204.
        return salesChannelService.delete(id)
            .then(ServerResponse.noContent().build());
    }
}
