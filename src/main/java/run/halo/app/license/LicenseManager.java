package run.halo.app.license;

import java.util.Optional;

import reactor.core.publisher.Mono;

public interface LicenseManager {
    /**
     * <p>Get valid active license and filter them by product name.</p>
     *
     * @param productName need to filter the license
     * @return Optional license token.
     */
    Optional<String> getLicenseCode(String productName);

    Mono<String> getLicenseCodeMono(String productName);
}
