package run.halo.app.ecommerce.exception;

import org.springframework.web.server.ServerWebInputException;

/**
 * Exception thrown when data cannot be deleted because of existing constraints.
 */
public class DeleteConstraintException extends ServerWebInputException {

    public DeleteConstraintException() {
        super("The data cannot be deleted due to existing constraints.");
    }

    public DeleteConstraintException(String reason) {
        super(reason);
    }
}
