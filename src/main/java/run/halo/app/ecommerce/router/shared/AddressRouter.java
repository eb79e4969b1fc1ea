/*
 * Exposes a read-only address lookup API as three GET routes: all provinces, the cities within a
 * province code, and the areas within a city code. Each handler takes at most one code from the
 * path, asks AddressService for the matching entries and returns them with status 200 as
 * AddressEntryResponse items. The routes are registered as a CustomEndpoint under the
 * api.ecommerce.halo.run/v1alpha1 group version and carry springdoc metadata for the generated API
 * description.
 */
package run.halo.app.ecommerce.router.shared;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.AddressEntryResponse;
import run.halo.app.ecommerce.service.AddressService;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class AddressRouter implements CustomEndpoint {

    /**
     * Supplies every lookup; each handler calls exactly one of its methods and adds no logic of
     * its own.
     */
    private final AddressService addressService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One tag groups all three routes under the same heading in the generated API docs.
        final var tag = "EcommerceAddressPublic";
        // The routes form a chain: province codes from the first route are the input of the
        // second, and city codes from the second are the input of the third; each documents its
        // response as an array of AddressEntryResponse.
        return SpringdocRouteBuilder.route()
            .GET("/provinces", this::listProvinces, builder -> builder
                .operationId("listProvinces")
                .tag(tag)
                .description("List all provinces")
                .response(responseBuilder()
                    .implementationArray(AddressEntryResponse.class)))
            .GET("/provinces/{provinceCode}/cities", this::listCities, builder -> builder
                .operationId("listCities")
                .tag(tag)
                .description("List all cities under a province")
                .parameter(parameterBuilder()
                    .name("provinceCode")
                    .description("The code of the province")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class))
                .response(responseBuilder()
                    .implementationArray(AddressEntryResponse.class)))
            .GET("/cities/{cityCode}/areas", this::listAreas, builder -> builder
                .operationId("listAreas")
                .tag(tag)
                .description("List all areas under a city")
                .parameter(parameterBuilder()
                    .name("cityCode")
                    .description("The code of the city")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class))
                .response(responseBuilder()
                    .implementationArray(AddressEntryResponse.class)))
            .build();
    }

    /**
     * The city code is taken from the path as is and passed on with no checks, and the service
     * result goes into the body unsubscribed, so WebFlux subscribes only while writing the
     * response and any service error surfaces then.
     */
    private Mono<ServerResponse> listAreas(ServerRequest serverRequest) {
        final var cityCode = serverRequest.pathVariable("cityCode");
        final var areas = addressService.listAreas(cityCode);
        return ServerResponse.ok()
            .body(areas, AddressEntryResponse.class);
    }

    /**
     * Same shape as listAreas, keyed by the province code from the path instead of a city code.
     */
    private Mono<ServerResponse> listCities(ServerRequest serverRequest) {
        final var provinceCode = serverRequest.pathVariable("provinceCode");
        final var cities = addressService.listCities(provinceCode);
        return ServerResponse.ok()
            .body(cities, AddressEntryResponse.class);
    }

    /**
     * Reads nothing from the request; the whole province list comes from the service.
     */
    private Mono<ServerResponse> listProvinces(ServerRequest serverRequest) {
        final var provinces = addressService.listProvinces();
        return ServerResponse.ok()
            .body(provinces, AddressEntryResponse.class);
    }

    /**
     * Reports the same group and version string as the payment callback endpoint, parsed into its
     * group and version parts.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.ecommerce.halo.run/v1alpha1");
    }
}
