/*
 * Models a license activation as a platform extension: the spec holds what was submitted (product
 * name, source, raw code) and the status holds the outcome, with state, retry count, failure
 * details and two timestamps.
 */
package run.halo.app.license;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Activation extends AbstractExtension {

    private ActivationSpec spec;

    private ActivationStatus status;

    /**
     * Both parts are created up front so a fresh instance never returns null from getSpec() or
     * getStatus(); the lookup in ActivationServiceImpl calls getSpec() directly.
     */
    public Activation() {
        this.spec = new ActivationSpec();
        this.status = new ActivationStatus();
    }

    @Data
    public static class ActivationSpec {
        private String productName;
        private Source source;
        private String rawCode;
    }

    @Data
    public static class ActivationStatus {
        private State state;
        private String activationCode;
        private int retries;
        private String failureReason;
        private String failureMessage;
        private Instant expiresAt;
        private Instant synchronizesAt;
    }

    public enum Source {
        raw
    }

    public enum State {
        unknown,
        active,
        expired
    }
}
