// Stand-in for the Halo platform (written from this project's callers only).
package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.RequiredArgsConstructor;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The site's external URL: the setting {@code halo.external-url}, else the request's own
 * scheme, host and port.
 */
@Component
@RequiredArgsConstructor
public class ExternalUrlSupplier {

    private final HaloProperties haloProperties;

    public URL getURL(ServerHttpRequest request) {
        var raw = getRaw();
        if (raw != null) {
            return raw;
        }
        var uri = request.getURI();
        var port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
        return toUrl(uri.getScheme() + "://" + uri.getHost() + port);
    }

    public URL getRaw() {
        var externalUrl = haloProperties.externalUrl();
        return StringUtils.hasText(externalUrl) ? toUrl(externalUrl) : null;
    }

    private static URL toUrl(String url) {
        try {
            return URI.create(url).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL: " + url, e);
        }
    }
}
