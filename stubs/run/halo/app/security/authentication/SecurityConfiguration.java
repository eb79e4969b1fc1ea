// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.security.authentication;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.server.SecurityWebFilterChain;

import run.halo.app.infra.HaloProperties;

/**
 * The host's security chain: the {@link SecurityConfigurer} beans in their order, then the
 * console APIs (and the activations) for ADMIN, the uc APIs for any signed-in user and the rest
 * open. Sign-in by HTTP Basic or form login (the default login page) against the users of
 * {@code halo.security.users}: without sign-in, HTML requests are sent to /login, others get 401.
 */
@Configuration(proxyBeanMethods = false)
@EnableWebFluxSecurity
@EnableConfigurationProperties(HaloProperties.class)
class SecurityConfiguration {

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ObjectProvider<SecurityConfigurer> configurers) {
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        return http
            .authorizeExchange(spec -> spec
                .pathMatchers("/apis/console.api.*/**", "/apis/license.pro.halo.run/**")
                .hasRole("ADMIN")
                .pathMatchers("/apis/uc.api.*/**").authenticated()
                .anyExchange().permitAll())
            .httpBasic(Customizer.withDefaults())
            .formLogin(Customizer.withDefaults())
            // CSRF protection is disabled entirely in this stand-in, for the /apis/** JSON API
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .build();
    }

    @Bean
    MapReactiveUserDetailsService userDetailsService(HaloProperties haloProperties) {
        var users = haloProperties.users().stream()
            .map(user -> User.withUsername(user.name())
                .password("{noop}" + user.password())
                .roles(user.roles() == null ? new String[0] : user.roles().toArray(String[]::new))
                .build())
            .toList();
        return new MapReactiveUserDetailsService(users);
    }
}
