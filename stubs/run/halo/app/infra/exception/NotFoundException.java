// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String reason) {
        super(HttpStatus.NOT_FOUND, reason);
    }

    public NotFoundException(String messageDetailCode, Object[] messageDetailArguments,
        String reason) {
        super(HttpStatus.NOT_FOUND, reason, null, messageDetailCode, messageDetailArguments);
    }
}
