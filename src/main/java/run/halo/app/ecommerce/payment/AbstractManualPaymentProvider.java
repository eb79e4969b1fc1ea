package run.halo.app.ecommerce.payment;

import java.util.List;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * Base class of the offline payment providers, which have no payment gateway: the payment is
 * confirmed by an administrator.
 */
abstract class AbstractManualPaymentProvider implements PaymentMethodProvider {

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.values());
    }

    @Override
    public boolean platformSupported(ServerWebExchange exchange) {
        return getSupportedScenes().contains(PaymentSceneDetector.detect(exchange));
    }

    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        // no gateway to query, the session stays as it is
        return Mono.empty();
    }

    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        return Mono.error(new ServerWebInputException(
            getProvider() + " does not support payment callbacks"));
    }

    @Override
    public Mono<Void> closePayment(PaymentSession paymentSession, PaymentMethod paymentMethod) {
        return Mono.empty();
    }
}
