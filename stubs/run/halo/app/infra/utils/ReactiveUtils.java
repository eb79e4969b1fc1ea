// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra.utils;

import java.time.Duration;

public enum ReactiveUtils {
    ;

    public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(1);
}
