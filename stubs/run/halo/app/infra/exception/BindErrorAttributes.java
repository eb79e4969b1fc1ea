// Stand-in for the Halo platform (written from this project's callers only): the host answers a
// form that BindUtils refuses with a BindException as a bad request, not a server error.
package run.halo.app.infra.exception;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindException;
import org.springframework.web.reactive.function.server.ServerRequest;

@Component
public class BindErrorAttributes extends DefaultErrorAttributes {

    @Override
    public Map<String, Object> getErrorAttributes(ServerRequest request,
        ErrorAttributeOptions options) {
        var attributes = super.getErrorAttributes(request, options);
        if (getError(request) instanceof BindException) {
            attributes.put("status", HttpStatus.BAD_REQUEST.value());
            attributes.put("error", HttpStatus.BAD_REQUEST.getReasonPhrase());
        }
        return attributes;
    }
}
