// Stand-in for the licence server (not part of Halo): it refuses every licence.
package run.halo.app.infra;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * Answers {@code POST /api/v1/licenses/report} and {@code /unbind} with 403, under the path of
 * the build's {@code licenseServer} address (empty when it is just scheme, host and port).
 */
@Configuration(proxyBeanMethods = false)
class LicenseServerStandIn {

    record Refusal(String title, String detail) {
    }

    @Bean
    RouterFunction<ServerResponse> licenseServerRoutes(BuildProperties buildProperties) {
        var path = URI.create(buildProperties.get("licenseServer")).getPath();
        var prefix = StringUtils.removeEnd(Objects.requireNonNullElse(path, ""), "/")
            + "/api/v1/licenses";
        return RouterFunctions.route()
            .POST(prefix + "/report", LicenseServerStandIn::refuse)
            .POST(prefix + "/unbind", LicenseServerStandIn::refuse)
            .build();
    }

    private static Mono<ServerResponse> refuse(ServerRequest request) {
        return ServerResponse.status(HttpStatus.FORBIDDEN)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(new Refusal("Forbidden",
                "This licence server stand-in refuses every licence"));
    }
}
