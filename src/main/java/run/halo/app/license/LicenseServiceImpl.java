/*
 * Binds and unbinds license codes through a remote license server, and builds and checks offline
 * proofs that tie a license to this installation's device ID and hostname. The device ID is loaded
 * from, or first written to, a file under the plugins root in afterPropertiesSet, so every request
 * method depends on Spring having called it first. reportLicense takes certificate bytes from the
 * license code and adds a response filter that checks a SHA256withRSA signature over the request's
 * timestamp and nonce plus the response body. The hostname always comes from the external URL at
 * call time, with a fixed fallback host.
 */
package run.halo.app.license;

import io.netty.handler.logging.LogLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.observability.DefaultSignalListener;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginsRootGetter;

@Slf4j
@Component
public class LicenseServiceImpl implements LicenseService, InitializingBean {

    /**
     * These two keys are written by getOfflineLicenseProof and read back by
     * validateOfflineLicenseData, so both must use the same constants for a proof to validate.
     */
    private static final String DEVICE_ID_ANNO = "license.lxware.cn/device-id";
    private static final String HOSTNAME_ANNO = "license.lxware.cn/hostname";

    /**
     * Base client with no filters; reportLicense builds a signed-response copy per call, while
     * unbindLicense uses it unchanged.
     */
    private final WebClient licenseClient;

    private final Path pluginsRoot;

    /**
     * Filled in afterPropertiesSet rather than the constructor, so it is null until Spring
     * finishes initialising the bean.
     */
    private String deviceId;

    private final ExternalUrlSupplier externalUrlGetter;

    /**
     * The package-level setter lets same-package code swap the clock that produces the report
     * timestamp.
     */
    @Setter(AccessLevel.PACKAGE)
    private Clock clock;

    public LicenseServiceImpl(PluginsRootGetter pluginsRootGetter,
        ExternalUrlSupplier externalUrlGetter,
        BuildProperties buildProperties) {
        this.externalUrlGetter = externalUrlGetter;
        // Wiretap logs request and response traffic as text at DEBUG under the given logger name.
        var httpClient = HttpClient.create()
            .wiretap("run.halo.license.httpclient", LogLevel.DEBUG,
                AdvancedByteBufFormat.TEXTUAL);
        var licenseServer = buildProperties.get("licenseServer");
        // Dropping one trailing slash keeps the base URL from gaining a double slash before
        // /api/v1/licenses; a missing or blank property makes the Assert fail and bean creation
        // abort.
        licenseServer = StringUtils.removeEnd(licenseServer, "/");
        Assert.hasText(licenseServer, "License Server address must be configured during building");
        this.licenseClient = WebClient.builder()
            .baseUrl(licenseServer + "/api/v1/licenses")
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .build();

        // retrieve plugins root path
        this.pluginsRoot = pluginsRootGetter.get();
        this.clock = Clock.systemUTC();
    }

    /**
     * Reusing the stored file keeps the device ID stable across restarts; the file is read
     * verbatim without trimming, and any IOException propagates to afterPropertiesSet.
     */
    private String generateDeviceIdIfAbsent(Path pluginsRoot) throws IOException {
        var deviceIdPath = pluginsRoot.resolve("configs").resolve(".device_id");
        if (Files.exists(deviceIdPath)) {
            return Files.readString(deviceIdPath);
        }
        var deviceId = UUID.randomUUID().toString();
        Files.createDirectories(deviceIdPath.getParent());
        Files.writeString(deviceIdPath, deviceId);

        return deviceId;
    }

    @Override
    public Mono<LicenseReportResponse> reportLicense(String licenseCode) {
        // The code must have at least three dash-separated parts; the third is Base64-decoded as
        // certificate bytes, so for "a-b-c" the bytes come from "c". Invalid Base64 throws
        // IllegalArgumentException straight from this method rather than as a Mono error.
        var licenseParts = licenseCode.split("-");
        if (licenseParts.length < 3) {
            return Mono.error(new MalformedLicenseCodeException());
        }

        var requestBody = new LicenseReportRequest();
        requestBody.setLicenseCode(licenseCode);
        requestBody.setDeviceId(this.deviceId);
        requestBody.setHostname(getHostname());
        requestBody.setKeepLatest(true);

        // The same timestamp and nonce go both into the headers and into the filter, so the
        // signature is checked against exactly the values sent.
        var timestamp = String.valueOf(clock.instant().toEpochMilli());
        var nonce = UUID.randomUUID().toString();
        var bytes = Base64.getDecoder().decode(licenseParts[2]);
        // mutate creates a new client for this call only, leaving licenseClient without the
        // signature filter.
        return licenseClient.mutate()
            .filter(new SignatureExchangeFunctionFilter(timestamp, nonce, bytes))
            .build()
            .post()
            .uri("/report")
            .header("X-License-Timestamp", timestamp)
            .header("X-License-Nonce", nonce)
            .bodyValue(requestBody)
            .retrieve()
            .bodyToMono(LicenseReportResponse.class)
            .onErrorResume(WebClientResponseException.class, e -> {
                // A ProblemDetail body is turned into a RuntimeException whose message is title
                // and detail joined by "-" (a null part becomes "null"); other error responses
                // pass through unchanged.
                var pd = e.getResponseBodyAs(ProblemDetail.class);
                if (pd == null) {
                    return Mono.error(e);
                }
                return Mono.error(new RuntimeException(String.join("-", pd.getTitle(), pd.getDetail())));
            });
    }

    @Override
    public Mono<LicenseUsage> unbindLicense(String licenseCode) {
        var request = new LicenseUnbindRequest();
        request.setLicenseCode(licenseCode);
        request.setDeviceId(this.deviceId);
        request.setHostname(getHostname());

        // Unlike reportLicense, this call sends no timestamp or nonce and does not verify a
        // response signature.
        return licenseClient.post()
            .uri("/unbind")
            .bodyValue(request)
            .retrieve()
            .bodyToMono(LicenseUsage.class)
            .doOnNext(deleted -> {
                log.info("License usage {} deleted successfully!", deleted.getId());
            })
            .onErrorResume(WebClientResponseException.class, e -> {
                // A ProblemDetail error is logged and swallowed, so the caller gets an empty Mono
                // instead of an error; any other response error still propagates.
                var pd = e.getResponseBodyAs(ProblemDetail.class);
                if (pd != null) {
                    log.error("Failed to delete license usage. Problem detail: {}", pd);
                    return Mono.empty();
                }
                return Mono.error(e);
            });
    }

    @Override
    public boolean validateOfflineLicenseData(LicenseData licenseData) {
        var annotations = licenseData.getAnnotations();
        var deviceId = annotations.get(DEVICE_ID_ANNO);
        var hostname = annotations.get(HOSTNAME_ANNO);
        return Objects.equals(this.deviceId, deviceId)
            && Objects.equals(getHostname(), hostname);
    }

    @Override
    public Mono<LicenseData> getOfflineLicenseProof() {
        // fromSupplier defers the work until subscription, so the hostname is read when the Mono
        // is subscribed, not when it is created.
        return Mono.fromSupplier(() -> {
            var data = new LicenseData();
            var annotations = new HashMap<String, String>();
            data.setAnnotations(annotations);
            data.setOffline(true);

            annotations.put(DEVICE_ID_ANNO, this.deviceId);
            annotations.put(HOSTNAME_ANNO, getHostname());
            return data;
        });
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // File I/O runs here, after construction; a failure to read or write the ID aborts bean
        // initialisation.
        this.deviceId = generateDeviceIdIfAbsent(pluginsRoot);
    }

    /**
     * Uses only the host of the raw external URL; when getRaw returns null the fixed fallback host
     * is used, so proofs made without an external URL still compare equal.
     */
    private String getHostname() {
        return Optional.ofNullable(externalUrlGetter.getRaw())
            .map(url -> url.getHost())
            .orElse("no.external.url.example");
    }

    /**
     * Wraps the body of 2xx or problem+json responses so the signature is checked while the body
     * is consumed; other responses pass through unverified, and a blank X-License-Signature-V2
     * header turns the body into an error.
     */
    private static class SignatureExchangeFunctionFilter implements ExchangeFilterFunction {
        private final String timestamp;
        private final String nonce;
        private final byte[] certificateBytes;

        private SignatureExchangeFunctionFilter(String timestamp, String nonce,
            byte[] certificateBytes) {
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.certificateBytes = certificateBytes;
        }

        @Override
        public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
            return next.exchange(request)
                .map(clientResponse -> clientResponse.mutate()
                    .body(body -> {
                        var isOk = clientResponse.statusCode().is2xxSuccessful();
                        var headers = clientResponse.headers().asHttpHeaders();
                        var isProblemDetails = MediaType.APPLICATION_PROBLEM_JSON
                            .isCompatibleWith(headers.getContentType());
                        if (!isOk && !isProblemDetails) {
                            return body;
                        }
                        var signatureHeaderValue = headers.getFirst("X-License-Signature-V2");
                        if (StringUtils.isBlank(signatureHeaderValue)) {
                            return Flux.error(new RuntimeException("Missing signature header"));
                        }
                        // The header holds the Base64-encoded signature that doOnComplete passes
                        // to verify.
                        var messageDigest = Base64.getDecoder().decode(signatureHeaderValue);
                        // tap creates a fresh listener per body subscription, because each
                        // listener keeps its own Signature state.
                        return body.tap(() -> new SignatureVerifyListener(this.timestamp,
                            this.nonce, this.certificateBytes, messageDigest));
                    })
                    .build()
                );
        }
    }

    /**
     * Checks the signature incrementally: doFirst starts it with the timestamp and nonce, doOnNext
     * feeds each body chunk, and doOnComplete verifies, so the callbacks must run in that order.
     */
    private static class SignatureVerifyListener extends DefaultSignalListener<DataBuffer> {
        private final String timestamp;
        private final String nonce;
        private final byte[] certificateBytes;
        private final byte[] digest;

        private Signature signature;

        private SignatureVerifyListener(String timestamp, String nonce, byte[] certificateBytes,
            byte[] digest) {
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.certificateBytes = certificateBytes;
            this.digest = digest;
        }

        @Override
        public void doFirst() throws Throwable {
            // signed message: timestamp, nonce and body, each followed by a newline
            this.signature = Signature.getInstance("SHA256withRSA");
            // initVerify must run before any update; getBytes uses the platform charset, which
            // gives the same bytes as ASCII for digit timestamps and UUID nonces.
            var certificate = CheckLicense.createCertificate(this.certificateBytes);
            signature.initVerify(certificate);
            signature.update(this.timestamp.getBytes());
            signature.update((byte) '\n');
            signature.update(this.nonce.getBytes());
            signature.update((byte) '\n');
        }

        @Override
        public void doOnNext(DataBuffer dataBuffer) throws Throwable {
            var byteBuffer = ByteBuffer.allocate(dataBuffer.readableByteCount());
            dataBuffer.toByteBuffer(byteBuffer);

            // Bytes are read one by one and the read position is then restored, so downstream
            // decoders still see the whole buffer; otherwise the decoded body would come out
            // empty.
            var readPosition = dataBuffer.readPosition();
            var count = dataBuffer.readableByteCount();
            for (int i = 0; i < count; i++) {
                signature.update(dataBuffer.read());
            }
            dataBuffer.readPosition(readPosition);
        }

        @Override
        public void doOnComplete() throws Throwable {
            // The final newline completes the signed layout, e.g. timestamp "123", nonce "n" and
            // body "{}" sign the bytes of "123\nn\n{}\n"; an empty body yields "123\nn\n\n". A
            // mismatch throws InvalidSignatureException.
            signature.update((byte) '\n');
            var passed = signature.verify(this.digest);
            if (!passed) {
                throw new InvalidSignatureException();
            }
        }
    }

}
