// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra.exception;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.server.ResponseStatusException;

public class RequestBodyValidationException extends ResponseStatusException {

    public RequestBodyValidationException(Errors errors) {
        super(HttpStatus.BAD_REQUEST, "Invalid request body: " + errors.getAllErrors().stream()
            .map(error -> error instanceof FieldError fieldError
                ? fieldError.getField() + " " + fieldError.getDefaultMessage()
                : error.getDefaultMessage())
            .collect(Collectors.joining("; ")));
    }
}
