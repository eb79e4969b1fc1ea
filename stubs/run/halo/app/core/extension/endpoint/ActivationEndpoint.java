// Stand-in for the Halo platform (written from this project's callers only): console activations.
package run.halo.app.core.extension.endpoint;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.license.Activation;

/**
 * Where the host's console enters a licence code: create, read, list and delete activations
 * through the extension client, so the activation reconciler runs. Admin only (security chain).
 */
@Component
@RequiredArgsConstructor
class ActivationEndpoint implements CustomEndpoint {

    private final ExtensionClient client;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .POST("/activations", this::create)
            .GET("/activations", this::list)
            .GET("/activations/{name}", this::get)
            .DELETE("/activations/{name}", this::delete)
            .build();
    }

    private Mono<ServerResponse> create(ServerRequest request) {
        return request.bodyToMono(Activation.class)
            .switchIfEmpty(Mono.error(
                () -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Body is required")))
            .map(activation -> {
                if (activation.getMetadata() == null
                    || !StringUtils.hasText(activation.getMetadata().getName())) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "metadata.name is required");
                }
                // the status is computed by the host, never taken from the request
                activation.setStatus(new Activation.ActivationStatus());
                try {
                    return client.create(activation);
                } catch (DuplicateKeyException e) {
                    throw new ResponseStatusException(HttpStatus.CONFLICT, e.getMessage());
                }
            })
            .flatMap(created -> ServerResponse.ok().bodyValue(created));
    }

    private Mono<ServerResponse> list(ServerRequest request) {
        return Mono.fromSupplier(() -> client.list(Activation.class, null, null))
            .flatMap(activations -> ServerResponse.ok().bodyValue(activations));
    }

    private Mono<ServerResponse> get(ServerRequest request) {
        return Mono.fromSupplier(() -> fetch(request.pathVariable("name")))
            .flatMap(activation -> ServerResponse.ok().bodyValue(activation));
    }

    private Mono<ServerResponse> delete(ServerRequest request) {
        return Mono.fromSupplier(() -> {
            var activation = fetch(request.pathVariable("name"));
            client.delete(activation);
            // still there, marked deleted, while its finalizers run
            return client.fetch(Activation.class, activation.getMetadata().getName())
                .orElse(activation);
        }).flatMap(activation -> ServerResponse.ok().bodyValue(activation));
    }

    private Activation fetch(String name) {
        return client.fetch(Activation.class, name)
            .orElseThrow(() -> new NotFoundException("Activation not found: " + name));
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("license.pro.halo.run/v1alpha1");
    }
}
