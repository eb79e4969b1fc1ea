// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra.utils;

import com.github.zafarkhaja.semver.Version;

public enum VersionUtils {
    ;

    public static boolean checkVersionConstraint(String version, String constraint) {
        return Version.parse(version).satisfies(constraint);
    }
}
