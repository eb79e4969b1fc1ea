/*
 * Contract for reporting and unbinding license codes with a server, and for issuing and checking
 * offline license proofs.
 */
package run.halo.app.license;

import reactor.core.publisher.Mono;

public interface LicenseService {
    Mono<LicenseReportResponse> reportLicense(String licenseCode);

    Mono<LicenseUsage> unbindLicense(String licenseCode);

    boolean validateOfflineLicenseData(LicenseData licenseData);

    Mono<LicenseData> getOfflineLicenseProof();
}
