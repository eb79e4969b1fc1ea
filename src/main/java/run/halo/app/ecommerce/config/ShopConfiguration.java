/*
 * Registers a SecurityConfigurer bean that requires an authenticated user for the shop's cart,
 * checkout and order paths, and sets no rule for any other path.
 */
package run.halo.app.ecommerce.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

import run.halo.app.security.authentication.SecurityConfigurer;

@Configuration(proxyBeanMethods = false)
class ShopConfiguration {

    @Bean
    @Order(301)
    SecurityConfigurer shopAuthenticatedAuthorizationConfigurer() {
        return http -> http.authorizeExchange(spec -> spec
            .pathMatchers(
                "/shop/cart/**",
                "/shop/checkout/**",
                "/shop/order/**"
            ).authenticated()
        );
    }
}
