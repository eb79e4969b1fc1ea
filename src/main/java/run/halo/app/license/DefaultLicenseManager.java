/*
 * Resolves a product's license code from its activation, yielding it only when the activation
 * state is active and the code has text. The blocking lookup wraps the reactive one with a
 * timeout, and the bean publishes itself through the static Licenses holder once initialized and
 * clears it on shutdown.
 */
package run.halo.app.license;

import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.ReactiveUtils;

@Component
public class DefaultLicenseManager implements LicenseManager, InitializingBean, DisposableBean {
    private final ActivationService activationService;

    public DefaultLicenseManager(ActivationService activationService) {
        this.activationService = activationService;
    }

    @Override
    public Optional<String> getLicenseCode(String productName) {
        // Waits at most the default timeout; an empty result becomes Optional.empty(), while
        // exceeding the timeout raises an exception.
        return getLicenseCodeMono(productName).blockOptional(ReactiveUtils.DEFAULT_TIMEOUT);
    }

    @Override
    public Mono<String> getLicenseCodeMono(String productName) {
        Predicate<Activation> ensureActive = activation -> {
            var state = activation.getStatus().getState();
            return Activation.State.active.equals(state);
        };
        // Completes empty when no activation exists, its state is not active, or its code is
        // blank.
        return activationService.getByProductName(productName)
            .filter(ensureActive)
            .map(activation -> activation.getStatus().getActivationCode())
            .filter(StringUtils::hasText);
    }

    @Override
    public void afterPropertiesSet() {
        Licenses.setLicenseManager(this);
    }

    @Override
    public void destroy() {
        Licenses.setLicenseManager(null);
    }
}
