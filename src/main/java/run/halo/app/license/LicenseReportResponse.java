/*
 * Lombok-generated mutable holder for a license code, dry-run flag, license data and usage.
 */
package run.halo.app.license;

import lombok.Data;

@Data
public class LicenseReportResponse {
    private String latestLicenseCode;
    private boolean dryRun;
    private LicenseData licenseData;
    private LicenseUsage licenseUsage;
}
