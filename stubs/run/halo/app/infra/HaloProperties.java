// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The host's settings under {@code halo}: external-url, plugins-root and security.users.
 */
@ConfigurationProperties("halo")
public record HaloProperties(String externalUrl, String pluginsRoot, Security security) {

    public List<User> users() {
        if (security == null || security.users() == null) {
            return List.of();
        }
        return security.users();
    }

    public record Security(List<User> users) {
    }

    /**
     * A user who can sign in; the password is plain text in the settings.
     */
    public record User(String name, String password, List<String> roles, String displayName,
                       String email, String phone, String avatar) {
    }
}
