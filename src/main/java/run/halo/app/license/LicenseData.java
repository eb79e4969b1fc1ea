/*
 * Holds license contents: an offline flag, the products, each with a name, a version constraint
 * and an expiry instant, and string annotations.
 */
package run.halo.app.license;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class LicenseData {
    private boolean offline;
    private List<Product> products;
    private Map<String, String> annotations;

    @Data
    public static class Product {
        private String name;
        private String versionConstraint;
        private Instant expiresAt;
    }
}
