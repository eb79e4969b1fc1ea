// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.core.user.service;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.HaloProperties;

/**
 * Reads the users from the settings ({@code halo.security.users}).
 */
@Service
@RequiredArgsConstructor
public class UserService {

    private final HaloProperties haloProperties;

    public Mono<User> getUser(String name) {
        // Here users come from the halo.security.users settings, and an unknown name gives an
        // empty Mono. Halo's own UserService reads stored User extensions instead.
        return Mono.justOrEmpty(haloProperties.users().stream()
            .filter(user -> Objects.equals(user.name(), name))
            .findFirst()
            .map(settings -> {
                var metadata = new Metadata();
                metadata.setName(settings.name());
                var spec = new User.UserSpec();
                spec.setDisplayName(settings.displayName());
                spec.setEmail(settings.email());
                spec.setPhone(settings.phone());
                spec.setAvatar(settings.avatar());
                var user = new User();
                user.setMetadata(metadata);
                user.setSpec(spec);
                return user;
            }));
    }
}
