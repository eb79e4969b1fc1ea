/*
 * Signals a bad-input web error when deleting a category that still has child categories.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.web.server.ServerWebInputException;

public class CategoryHasChildrenException extends ServerWebInputException {

    public CategoryHasChildrenException() {
        super("The category has child categories and cannot be deleted.");
    }
}
