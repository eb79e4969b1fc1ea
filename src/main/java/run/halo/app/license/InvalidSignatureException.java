/*
 * Unchecked exception with a fixed message, no cause and no details.
 */
package run.halo.app.license;

public class InvalidSignatureException extends RuntimeException {

    public InvalidSignatureException() {
        super("Invalid signature");
    }
}
