/*
 * Unchecked exception with a fixed message, no cause and no details.
 */
package run.halo.app.license;

public class MalformedLicenseCodeException extends RuntimeException {

    public MalformedLicenseCodeException() {
        super("Malformed license code");
    }
}
