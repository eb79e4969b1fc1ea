/*
 * Finds a product's activation by listing Activation extensions filtered on product name, then
 * emitting the first match or completing empty when none match.
 */
package run.halo.app.license;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;

@Service
@RequiredArgsConstructor
class ActivationServiceImpl implements ActivationService {

    private final ExtensionClient client;

    @Override
    public Mono<Activation> getByProductName(String productName) {
        // Objects.equals lets a null productName match activations that have none.
        return Mono.fromSupplier(() -> client.list(Activation.class,
                activation -> Objects.equals(productName, activation.getSpec().getProductName()),
                null))
            .flatMap(activations -> Mono.justOrEmpty(activations.stream().findFirst()));
    }
}
