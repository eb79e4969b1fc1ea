/*
 * Serves console HTTP endpoints that list fulfillment providers and create, read, update and
 * delete fulfillment methods, attaching OpenAPI metadata to every route as it is registered.
 * Provider listings come straight from the injected provider beans, with no service call. Method
 * endpoints parse any path id to a long and delegate to FulfillmentMethodService. Each handler
 * then maps the service's Mono or Flux into a JSON response with the status the route documents.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.fulfillment.FulfillmentProviderService;
import run.halo.app.ecommerce.model.FulfillmentMethodRequest;
import run.halo.app.ecommerce.model.FulfillmentMethodResponse;
import run.halo.app.ecommerce.model.FulfillmentProviderResponse;
import run.halo.app.ecommerce.service.FulfillmentMethodService;
import run.halo.app.extension.GroupVersion;

/**
 * Router function to manage fulfillment methods.
 */

@Component
@RequiredArgsConstructor
class FulfillmentMethodConsoleRouter implements CustomEndpoint {
    /**
     * Shared by all six operations so the generated API docs group them under one tag.
     */
    private static final String TAG = "EcommerceFulfillmentMethodConsole";

    /**
     * Backing store for every fulfillment-method route; this router holds no method state of its
     * own.
     */
    private final FulfillmentMethodService fulfillmentMethodService;

    /**
     * Filled through the Lombok-generated constructor; its iteration order is the order providers
     * appear in the listing.
     */
    private final List<FulfillmentProviderService> fulfillmentProviderServices;

    /**
     * The returned group and version become the URL prefix for every path in endpoint().
     */
    @Override
    public GroupVersion groupVersion() {
        // The string is split at the slash into group "console.api.ecommerce.halo.run" and version
        // "v1alpha1".
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Each route pairs a handler with a documentation builder; the documented 201 and 204
        // codes only describe responses, and the handlers below set the actual statuses
        // themselves.
        return SpringdocRouteBuilder.route()
                .GET("/fulfillment-providers", this::listFulfillmentProviders, builder -> builder
                        .operationId("listFulfillmentProviders")
                        .tag(TAG)
                        .description("List fulfillment providers")
                        .response(responseBuilder()
                                .implementationArray(FulfillmentProviderResponse.class)))
                .GET("/fulfillment-methods", this::listFulfillmentMethods, builder -> builder
                        .operationId("listFulfillmentMethods")
                        .tag(TAG)
                        .description("List fulfillment methods")
                        .response(responseBuilder()
                                .implementationArray(FulfillmentMethodResponse.class)))
                .GET("/fulfillment-methods/{id}", this::getFulfillmentMethod, builder -> builder
                        .operationId("getFulfillmentMethod")
                        .tag(TAG)
                        .description("Get a fulfillment method by ID")
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .required(true)
                                .implementation(Long.class))
                        .response(responseBuilder()
                                .implementation(FulfillmentMethodResponse.class)))
                .POST("/fulfillment-methods", this::createFulfillmentMethod, builder -> builder
                        .operationId("createFulfillmentMethod")
                        .tag(TAG)
                        .description("Create a fulfillment method")
                        .requestBody(requestBodyBuilder()
                                .required(true)
                                .implementation(FulfillmentMethodRequest.class))
                        .response(responseBuilder()
                                .responseCode("201")
                                .implementation(FulfillmentMethodResponse.class)))
                .PUT("/fulfillment-methods/{id}", this::updateFulfillmentMethod, builder -> builder
                        .operationId("updateFulfillmentMethod")
                        .tag(TAG)
                        .description("Update a fulfillment method")
                        .parameter(parameterBuilder()
                                .in(ParameterIn.PATH)
                                .name("id")
                                .required(true)
                                .implementation(Long.class))
                        .requestBody(requestBodyBuilder()
                                .required(true)
                                .implementation(FulfillmentMethodRequest.class))
                        .response(responseBuilder()
                                .implementation(FulfillmentMethodResponse.class)))
                .DELETE("/fulfillment-methods/{id}", this::deleteFulfillmentMethod, builder -> builder
                        .operationId("deleteFulfillmentMethod")
                        .tag(TAG)
                        .description("Delete a fulfillment method")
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
     * Each provider bean is converted by FulfillmentProviderResponse::from; with no providers
     * registered the response is still 200 with an empty array.
     */
    private Mono<ServerResponse> listFulfillmentProviders(ServerRequest serverRequest) {
        Flux<FulfillmentProviderResponse> providerResponses = Flux.fromIterable(
                fulfillmentProviderServices
        ).map(FulfillmentProviderResponse::from);
        // The Flux is passed with its element type so the encoder can serialise the stream as a
        // JSON array.
        return ServerResponse.ok().body(providerResponses, FulfillmentProviderResponse.class);
    }

    /**
     * collectList buffers every method before responding, so the body is one JSON array; an empty
     * listing yields 200 with [].
     */
    private Mono<ServerResponse> listFulfillmentMethods(ServerRequest request) {
        return fulfillmentMethodService.listAll()
                .collectList()
                .flatMap(methods ->
                        ServerResponse.ok()
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(methods));
    }

    private Mono<ServerResponse> getFulfillmentMethod(ServerRequest request) {
        // A non-numeric id such as "abc" makes parseLong throw here, before any Mono exists, so
        // the 404 fallback below does not handle it.
        long id = Long.parseLong(request.pathVariable("id"));
        // An empty Mono from getById skips flatMap and reaches switchIfEmpty, which answers 404
        // with no body.
        return fulfillmentMethodService.getById(id)
                .flatMap(response ->
                        ServerResponse.ok()
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(response))
                .switchIfEmpty(ServerResponse.notFound().build());
    }

    /**
     * The body is decoded into FulfillmentMethodRequest and handed to create; the created method
     * is returned with status 201 rather than 200.
     */
    private Mono<ServerResponse> createFulfillmentMethod(ServerRequest request) {
        return request.bodyToMono(FulfillmentMethodRequest.class)
                .flatMap(fulfillmentMethodService::create)
                .flatMap(response ->
                        ServerResponse.status(HttpStatus.CREATED)
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(response));
    }

    private Mono<ServerResponse> updateFulfillmentMethod(ServerRequest request) {
        // The id is parsed before the body is read, so a malformed id fails without the body being
        // consumed; the parsed value is captured by the lambda below.
        long id = Long.parseLong(request.pathVariable("id"));
        // Update receives both the path id and the decoded body; its result is returned as 200
        // JSON.
        return request.bodyToMono(FulfillmentMethodRequest.class)
                .flatMap(body -> fulfillmentMethodService.update(id, body))
                .flatMap(response ->
                        ServerResponse.ok()
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(response));
    }

    /**
     * then() discards whatever delete emits and builds the 204 only after delete completes; an
     * error from delete propagates instead of a 204.
     */
    private Mono<ServerResponse> deleteFulfillmentMethod(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return fulfillmentMethodService.delete(id)
                .then(ServerResponse.noContent().build());
    }
}
