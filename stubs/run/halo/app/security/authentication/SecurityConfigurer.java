// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

@FunctionalInterface
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
