/*
 * Decoded from the unbind response: one device's use of a license, with offline defaulting to
 * false.
 */
package run.halo.app.license;

import java.time.Instant;

import lombok.Data;

@Data
public class LicenseUsage {
    private String id;
    private String licenseId;
    private String ipAddress;
    private String deviceId;
    private String hostname;
    private Instant lastUsesAt;
    private boolean offline = false;
}
