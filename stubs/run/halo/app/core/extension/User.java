// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class User extends AbstractExtension {

    private UserSpec spec;

    @Data
    public static class UserSpec {
        private String displayName;
        private String email;
        private String phone;
        private String avatar;
    }
}
