/*
 * Builds a request-scoped WebExchangeDataBinder for the given class and lets the caller adjust it.
 * It then constructs the target from the exchange, binds request values onto it and validates it.
 * Any binding or validation error becomes a BindException error signal; otherwise the bound object
 * is emitted.
 */
package run.halo.app.ecommerce.util;

import java.util.function.Consumer;

import org.springframework.core.ResolvableType;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebExchangeDataBinder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public enum BindUtils {
    ;

    public static <T> Mono<T> bindAndValidate(Class<T> bindType,
        Consumer<WebDataBinder> dataBinderCustomizer,
        ServerWebExchange exchange) {
        // Deferring creates a new binder per subscription, so repeated subscriptions never share
        // binding state.
        return Mono.defer(() -> {
            var dataBinder = new WebExchangeDataBinder(null);
            dataBinder.setTargetType(ResolvableType.forClass(bindType));
            dataBinderCustomizer.accept(dataBinder);
            return dataBinder.construct(exchange)
                .then(dataBinder.bind(exchange))
                .then(Mono.defer(() -> {
                    dataBinder.validate();
                    var bindingResult = dataBinder.getBindingResult();
                    if (bindingResult.hasErrors()) {
                        return Mono.error(new BindException(bindingResult));
                    }
                    T result =(T) bindingResult.getTarget();
                    // Emits empty rather than failing when construction produced no target.
                    return Mono.justOrEmpty(result);
                }));
        });
    }

}
