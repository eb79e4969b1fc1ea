/*
 * Serves the storefront cart page and the add-to-cart form as a router function bean rather than a
 * CustomEndpoint. GET renders the shop/cart template with the current customer's cart items; POST
 * binds and validates a form, adds the item for the current customer and redirects back to the GET
 * page. Both routes resolve the customer the same way, from the current username through
 * CustomerService, and both sit behind the shop service's disabled-shop filter.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED;
import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;
import static org.springframework.web.reactive.function.server.RequestPredicates.contentType;

import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.CartItemResponse;
import run.halo.app.ecommerce.service.CartService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class CartThemeRouter {

    private final CartService cartService;

    private final CustomerService customerService;

    /**
     * Runs validation by hand on the bound form in the POST handler.
     */
    private final Validator validator;

    private final ShopService shopService;

    @Bean
    RouterFunction<ServerResponse> cartThemeRouters() {
        // Local record used only to describe the GET page's model in the API docs; the handler
        // itself passes a plain map, so the two must be kept in step by hand.
        record CartRenderModel(List<CartItemResponse> cartItems) {
        }

        final var tag = "ShopTemplate";
        // The filter from the shop service is added after both routes, so it wraps the GET page
        // and the POST form alike.
        return SpringdocRouteBuilder.route()
            .GET("/shop/cart", serverRequest -> {
                // Maps the current username to a customer and streams that customer's cart items;
                // if no username is emitted the chain completes empty and the page renders with no
                // items.
                final var cartItems = SecurityUtils.currentUsername()
                    .flatMap(customerService::ensureCustomerByUserId)
                    .map(Customer::getId)
                    .flatMapMany(cartService::listCartItems);
                // The Flux goes into the model unresolved; WebFlux views collect reactive model
                // attributes before rendering, so the template sees a list.
                final var model = Map.of("cartItems", cartItems);
                return ServerResponse.ok()
                    .render("shop/cart", model);
            }, builder -> builder
                .operationId("RenderCartPage")
                .tag(tag)
                .response(responseBuilder()
                    .implementation(CartRenderModel.class)))
            .POST("/shop/cart", contentType(APPLICATION_FORM_URLENCODED), serverRequest -> {
                // Only form-urlencoded bodies reach this handler because of the content-type
                // predicate; the form is bound and validated before any customer lookup, so an
                // invalid form fails with RequestBodyValidationException and no cart item is
                // written.
                final var createCartItem = serverRequest.bind(CartItemCreateRequest.class)
                    .flatMap(form -> {
                        final var errors = validator.validateObject(form);
                        if (errors.hasErrors()) {
                            return Mono.error(new RequestBodyValidationException(errors));
                        }
                        return Mono.just(form);
                    })
                    .flatMap(form -> SecurityUtils.currentUsername()
                        .flatMap(customerService::ensureCustomerByUserId)
                        .map(Customer::getId)
                        .flatMap(customerId -> cartService.createCartItem(customerId, form))
                    );
                // The redirect is issued only after the cart item creation completes; a 302 to
                // /shop/cart keeps a browser refresh from resubmitting the form. An error upstream
                // skips the redirect and propagates, while an empty chain, as when no username is
                // emitted, still redirects.
                return createCartItem.then(
                    ServerResponse.status(HttpStatus.FOUND)
                        .location(URI.create("/shop/cart"))
                        .build()
                );
            }, builder -> builder
                .operationId("AddCartItem")
                .tag("Shop")
                .description("Add an item to the shopping cart")
                .requestBody(requestBodyBuilder()
                    .content(contentBuilder()
                        .mediaType(APPLICATION_FORM_URLENCODED_VALUE)
                        .schema(schemaBuilder()
                            .implementation(CartItemCreateRequest.class))))
                .response(responseBuilder()
                    .responseCode("302")))
            .filter(shopService.shopDisabledFilter())
            .build();
    }

}
