// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Binds a settings group (e.g. {@code shop} for {@code shop.disabled}) to the given type.
 */
@Component
@RequiredArgsConstructor
public class SystemConfigFetcher {

    private final Environment environment;

    public <T> Mono<T> fetch(String group, Class<T> type) {
        return Mono.fromSupplier(() -> Binder.get(environment).bind(group, type).orElse(null));
    }
}
