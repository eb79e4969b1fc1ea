package run.halo.app.license;

/**
 * Holds the license manager that {@link DefaultLicenseManager} sets and {@link CheckLicense}
 * reads.
 */
public enum Licenses {
    ;

    private static volatile LicenseManager licenseManager;

    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public static void setLicenseManager(LicenseManager licenseManager) {
        Licenses.licenseManager = licenseManager;
    }
}
