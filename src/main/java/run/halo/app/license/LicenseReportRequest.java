/*
 * Holds a license report whose license code, device id and hostname must be non-blank under Bean
 * Validation; the remaining fields are unconstrained.
 */
package run.halo.app.license;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.Data;

@Data
public class LicenseReportRequest {
    @NotBlank
    private String licenseCode;

    @NotBlank
    private String deviceId;

    @NotBlank
    private String hostname;

    private String licenseUsageName;

    private boolean dryRun;

    private boolean keepLatest;

    private Map<String, String> annotations;
}
