/*
 * Reads the caller's authentication from the reactive security context that Spring Security
 * attaches to each request. Both methods query it independently through one shared trust resolver,
 * so call order does not matter.
 */
package run.halo.app.ecommerce.util;

import java.security.Principal;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

public enum SecurityUtils {
    /**
     * With no constants, this enum has no instances and only holds static helpers.
     */
    ;

    private static final AuthenticationTrustResolver AUTHENTICATION_TRUST_RESOLVER =
        new AuthenticationTrustResolverImpl();

    /**
     * A missing context or authentication, an anonymous or unauthenticated token, or a blank name
     * each ends in a 401 error, never an empty Mono.
     */
    public static Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(AUTHENTICATION_TRUST_RESOLVER::isAuthenticated)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                "Authentication is required")))
            .map(Principal::getName)
            .filter(StringUtils::hasText)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                "Authenticated principal name is empty")));
    }

    /**
     * A missing context or authentication yields false rather than an error.
     */
    public static Mono<Boolean> isAuthenticated() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .map(AUTHENTICATION_TRUST_RESOLVER::isAuthenticated)
            .defaultIfEmpty(false);
    }
}
