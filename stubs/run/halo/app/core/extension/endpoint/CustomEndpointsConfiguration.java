// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.core.extension.endpoint;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * Mounts every {@link CustomEndpoint} bean under {@code /apis/{group}/{version}}.
 */
@Configuration(proxyBeanMethods = false)
class CustomEndpointsConfiguration {

    @Bean
    RouterFunction<ServerResponse> customEndpoints(ObjectProvider<CustomEndpoint> endpoints) {
        return endpoints.orderedStream()
            .map(endpoint -> {
                var groupVersion = endpoint.groupVersion();
                var prefix = "/apis/" + groupVersion.group() + "/" + groupVersion.version();
                return RouterFunctions.nest(RequestPredicates.path(prefix), endpoint.endpoint());
            })
            .reduce(RouterFunction::and)
            .orElse(request -> Mono.empty());
    }
}
