/*
 * Exposes console HTTP routes for listing, reading, creating, updating and deleting shipping
 * profiles, with OpenAPI metadata attached to each route. Reads and writes mostly go through
 * ShippingProfileService, while listing and deleting call ShippingProfileRepository directly. Path
 * ids are converted to Long by the ConversionService. Create and update bodies pass through
 * validateRequest before reaching the service, so invalid input fails before anything is written.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ShippingProfileConsoleRequest;
import run.halo.app.ecommerce.model.ShippingProfileConsoleResponse;
import run.halo.app.ecommerce.repository.ShippingProfileRepository;
import run.halo.app.ecommerce.service.ShippingProfileService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class ShippingProfileConsoleRouter implements CustomEndpoint {

    /**
     * Used directly only by the list and delete handlers, which skip the service layer.
     */
    private final ShippingProfileRepository shippingProfileRepository;

    /**
     * Handles get, create and update, including building the response body those handlers return.
     */
    private final ShippingProfileService shippingProfileService;

    private final Validator validator;

    /**
     * Turns the string path variable into a Long; a non-numeric id fails here with a conversion
     * exception before any lookup.
     */
    private final ConversionService conversionService;

    @Override
    public GroupVersion groupVersion() {
        // The text before the slash is the API group and the text after it is the version.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Every operation below shares this tag, so the generated API docs group them together.
        var tag = "EcommerceShippingProfileConsole";
        // The builder lambdas only describe each operation for springdoc; they do not enforce
        // parameters, types or status codes at runtime.
        return SpringdocRouteBuilder.route()
                .GET("/shipping-profiles", this::listAllShippingProfiles,
                        builder -> builder.operationId("listAllShippingProfiles")
                                .tag(tag)
                                .response(responseBuilder()
                                        .implementationArray(ShippingProfileConsoleResponse.class))
                )
                .GET("/shipping-profiles/{id}", this::getShippingProfile,
                        builder -> builder.operationId("getShippingProfile")
                                .tag(tag)
                                .parameter(parameterBuilder().name("id").in(ParameterIn.PATH)
                                        .description("Shipping Profile ID")
                                        .required(true).implementation(Long.class)
                                )
                                .parameter(parameterBuilder().name("includeZones")
                                        .in(ParameterIn.QUERY)
                                        .description("Whether to include shipping zones"
                                                + " associated with the profile")
                                        .required(false).implementation(Boolean.class)
                                )
                                .response(responseBuilder()
                                        .implementation(ShippingProfileConsoleResponse.class))
                )
                .POST("/shipping-profiles", this::createShippingProfile,
                        builder -> builder.operationId("createShippingProfile")
                                .tag(tag)
                                .requestBody(requestBodyBuilder()
                                        .implementation(ShippingProfileConsoleRequest.class)
                                )
                                .response(responseBuilder()
                                        .implementation(ShippingProfileConsoleResponse.class))
                )
                .PUT("/shipping-profiles/{id}", this::updateShippingProfile,
                        builder -> builder.operationId("updateShippingProfile")
                                .tag(tag)
                                .parameter(parameterBuilder().name("id").in(ParameterIn.PATH)
                                        .description("Shipping Profile ID")
                                        .required(true).implementation(Long.class)
                                )
                                .requestBody(requestBodyBuilder()
                                        .implementation(ShippingProfileConsoleRequest.class)
                                )
                                .response(responseBuilder()
                                        .implementation(ShippingProfileConsoleResponse.class))
                )
                .DELETE("/shipping-profiles/{id}", this::deleteShippingProfile,
                        builder -> builder.operationId("deleteShippingProfile")
                                .tag(tag)
                                .parameter(parameterBuilder().name("id").in(ParameterIn.PATH)
                                        .description("Shipping Profile ID")
                                        .required(true).implementation(Long.class)
                                )
                                .response(responseBuilder().responseCode(
                                        String.valueOf(HttpStatus.NO_CONTENT.value())))
                )
                .build();
    }

    /**
     * Returns 200 with the service's result; if getById completes empty, flatMap never runs and no
     * response is built here.
     */
    private Mono<ServerResponse> getShippingProfile(ServerRequest serverRequest) {
        var id = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        // convert can return null, so a null id is rejected with an IllegalArgumentException
        // before the service is called.
        Assert.notNull(id, "Shipping profile ID must not be null");

        return shippingProfileService.getById(id)
                .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    /**
     * Responds 204 with no body once the repository delete completes; the delete's own result is
     * discarded by then.
     */
    private Mono<ServerResponse> deleteShippingProfile(ServerRequest serverRequest) {
        var id = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        Assert.notNull(id, "Shipping profile ID must not be null");
        return shippingProfileRepository.deleteById(id)
                .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> updateShippingProfile(ServerRequest serverRequest) {
        var id = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        Assert.notNull(id, "Shipping profile ID must not be null");

        // Validation runs before update, so a rejected body never reaches the service. The profile
        // is re-read by getById only after the update finishes, so the response shows the saved
        // state rather than the request. An empty request body skips validation and update, but
        // then still subscribes to getById and returns the current profile.
        return serverRequest.bodyToMono(ShippingProfileConsoleRequest.class)
                .flatMap(body -> validateRequest(body).thenReturn(body))
                .flatMap(request -> shippingProfileService.update(id, request))
                .then(shippingProfileService.getById(id))
                .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    private Mono<ServerResponse> createShippingProfile(ServerRequest serverRequest) {
        // The validated body is handed to the service, and whatever create emits becomes the 200
        // body. An empty request body leaves the chain empty, so no response is built.
        return serverRequest.bodyToMono(ShippingProfileConsoleRequest.class)
                .flatMap(body -> validateRequest(body).thenReturn(body))
                .flatMap(shippingProfileService::create)
                .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    private Mono<ServerResponse> listAllShippingProfiles(ServerRequest request) {
        // Each stored profile is mapped to its console response form as it streams, so the list is
        // never collected into memory here.
        var shippingProfiles = shippingProfileRepository.findAll()
                .map(ShippingProfileConsoleResponse::from);
        // The Flux is written as the response body, which the codec serializes as a JSON array.
        return ServerResponse.ok()
                .body(shippingProfiles, ShippingProfileConsoleResponse.class);
    }

    /**
     * Returns an error Mono instead of throwing, so the failure travels through the callers'
     * flatMap chain. An empty Mono lets thenReturn pass the original body on.
     */
    private Mono<Void> validateRequest(ShippingProfileConsoleRequest request) {
        var errors = validator.validateObject(request);
        if (errors.hasErrors()) {
            // All field errors collected by the validator travel together in a single
            // RequestBodyValidationException.
            return Mono.error(new RequestBodyValidationException(errors));
        }
        return Mono.empty();
    }
}
