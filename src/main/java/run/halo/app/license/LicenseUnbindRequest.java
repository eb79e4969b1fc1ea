/*
 * Body posted to the unbind endpoint; license code and device ID are NotBlank, hostname optional.
 */
package run.halo.app.license;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class LicenseUnbindRequest {
    @NotBlank
    private String licenseCode;

    private String licenseUsageName;

    @NotBlank
    private String deviceId;

    private String hostname;
}
