/*
 * Serves the signed-in user's address book as REST routes for listing, reading, creating, updating
 * and deleting addresses. Every handler first resolves the caller's customer id through
 * currentCustomerId, which passes the authenticated username to CustomerService, and then scopes
 * the repository or service call to that id. Reads and deletes load the address by id and filter
 * out any address owned by another customer, so a foreign id gets the same 404 as a missing one.
 * Create and update decode the JSON body and validate it with the Spring Validator before
 * UserAddressService sees it.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Lombok builds the constructor over the final fields. The repository serves the list, get and
 * delete handlers directly, while the service performs create and update.
 */
@Component
@RequiredArgsConstructor
class UserAddressUcRouter implements CustomEndpoint {

    /**
     * Shared by all five operations so they are grouped under one tag in the generated API
     * documentation.
     */
    private static final String TAG = "EcommerceUserAddressUc";

    private final UserAddressRepository userAddressRepository;
    private final CustomerService customerService;
    private final UserAddressService userAddressService;
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The builder lambdas only describe each operation for springdoc, including the Long path
        // parameter and the JSON body schema. Id parsing, ownership checks and body validation
        // happen in the handlers below.
        return SpringdocRouteBuilder.route()
            .GET("/user-addresses", this::listUserAddresses, builder -> builder
                .operationId("listEcommerceUserAddresses")
                .description("List addresses of the authenticated user.")
                .tag(TAG)
                .response(responseBuilder().implementationArray(UserAddressResponse.class))
            )
            .GET("/user-addresses/{id}", this::getUserAddress, builder -> builder
                .operationId("getEcommerceUserAddress")
                .description("Get a user address by id.")
                .tag(TAG)
                .parameter(parameterBuilder().name("id").in(ParameterIn.PATH).required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(UserAddressResponse.class))
            )
            .POST("/user-addresses", this::createUserAddress, builder -> builder
                .operationId("createEcommerceUserAddress")
                .description("Create a user address for the authenticated user.")
                .tag(TAG)
                .requestBody(requestBodyBuilder().required(true)
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(UserAddressUpsertRequest.class))))
                .response(responseBuilder().implementation(UserAddressResponse.class))
            )
            .PUT("/user-addresses/{id}", this::updateUserAddress, builder -> builder
                .operationId("updateEcommerceUserAddress")
                .description("Update a user address.")
                .tag(TAG)
                .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                    .required(true).implementation(Long.class))
                .requestBody(requestBodyBuilder().required(true).content(contentBuilder()
                    .mediaType(MediaType.APPLICATION_JSON_VALUE)
                    .schema(schemaBuilder().implementation(UserAddressUpsertRequest.class))))
                .response(responseBuilder().implementation(UserAddressResponse.class))
            )
            .DELETE("/user-addresses/{id}", this::deleteUserAddress, builder -> builder
                .operationId("deleteEcommerceUserAddress")
                .description("Delete a user address by id.")
                .tag(TAG)
                .parameter(parameterBuilder().name("id").in(ParameterIn.PATH).required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(Void.class))
            )
            .build();
    }

    /**
     * Streams the caller's addresses as a JSON array, newest update first. A customer with no
     * addresses gets 200 with an empty array.
     */
    private Mono<ServerResponse> listUserAddresses(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> {
                var body = userAddressRepository
                    .findAllByCustomerIdOrderByUpdatedAtDesc(customerId)
                    .map(UserAddressResponse::toResponse);
                return ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body, UserAddressResponse.class);
            });
    }

    /**
     * An address that exists but carries another customer's id is dropped by the filter, so it
     * reaches the same 404 branch as an unknown id.
     */
    private Mono<ServerResponse> getUserAddress(ServerRequest request) {
        // parseId throws before the reactive chain is assembled, so a malformed id fails with 400
        // without any customer or repository lookup.
        var id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> userAddressRepository.findById(id)
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "User address not found")))
                .map(UserAddressResponse::toResponse)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    /**
     * Responds 201 with the created address mapped to its response model. The customer id comes
     * from the session, not from the request body.
     */
    private Mono<ServerResponse> createUserAddress(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(UserAddressUpsertRequest.class)
                .flatMap(body -> validateBody(body).thenReturn(body))
                .flatMap(body -> userAddressService.create(body, customerId))
                .map(UserAddressResponse::toResponse)
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED).bodyValue(response))
            );
    }

    /**
     * Ownership is enforced inside UserAddressService.update, which receives the customer id. An
     * empty result from it becomes 404, and whatever it emits is written as the 200 body.
     */
    private Mono<ServerResponse> updateUserAddress(ServerRequest request) {
        var id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(UserAddressUpsertRequest.class)
                .flatMap(body -> validateBody(body).thenReturn(body))
                .flatMap(body -> userAddressService.update(id, body, customerId)
                    .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "User address not found"))))
                .flatMap(response -> ServerResponse.ok().bodyValue(response))
            );
    }

    /**
     * Ownership is checked before deleteById, so a caller can never delete another customer's
     * address. then discards the delete result and answers 204 with no body.
     */
    private Mono<ServerResponse> deleteUserAddress(ServerRequest request) {
        var id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> userAddressRepository.findById(id)
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "User address not found")))
                .flatMap(existing -> userAddressRepository.deleteById(id))
                .then(ServerResponse.noContent().build())
            );
    }

    /**
     * Success is signalled by an empty Mono rather than a value, which is why callers chain it
     * with thenReturn.
     */
    private Mono<Void> validateBody(UserAddressUpsertRequest request) {
        var errors = validator.validateObject(request);
        if (errors.hasErrors()) {
            return Mono.error(new RequestBodyValidationException(errors));
        }
        return Mono.empty();
    }

    /**
     * For example, "12" parses to 12. "abc", an empty segment, or "9223372036854775808" (one past
     * Long.MAX_VALUE) all throw NumberFormatException, which becomes a 400 with a fixed message.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid user address id");
        }
    }

    /**
     * Maps the authenticated username to its customer entity and keeps only the id. Each handler
     * compares stored addresses against this id or passes it to the service.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
