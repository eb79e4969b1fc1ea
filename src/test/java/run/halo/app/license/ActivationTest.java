/*
 * Sends licence codes to the admin activations route and polls each activation's status until the
 * reconciler has written the expected outcome. Every code is three dash-joined parts: base64
 * licence JSON, a signature and a certificate. Changing the JSON makes the reconciler stop at a
 * different check, from the code's format through to the report. The tests also cover deletion,
 * where the refused unbind is only logged and the activation still goes away. They also check that
 * the licence check stays closed and that checkout submit is refused while activation fails. Each
 * test deletes its activations and waits until they are gone.
 */
package run.halo.app.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.IntegrationTest;

/**
 * Licence codes entered through the host's activation route, resolved by the reconciler against
 * the licence-server stand-in, which refuses every report and unbind.
 */
class ActivationTest extends IntegrationTest {

    private static final String ACTIVATIONS = "/apis/license.pro.halo.run/v1alpha1/activations";

    private static final String PRODUCT = "product-halo-commercial";

    /**
     * Type token that lets a GET body be read as a generic JSON map whose "status" entry is then
     * cast.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> JSON =
        new ParameterizedTypeReference<>() {};

    /**
     * A self-signed certificate made for these tests (its key was thrown away): it does not chain
     * to the embedded root.
     */
    private static final String SELF_MADE_CERT = """
        MIIDJTCCAg2gAwIBAgIUEnAaScKY4Zxz6Wq+MTze5//Y/LkwDQYJKoZIhvcNAQELBQAwITEfMB0GA1UEAwwWU2Vs\
        Zi1tYWRlIGxpY2VuY2UgdGVzdDAgFw0yNjEyMTAyMTE0NDdaGA8yMTI2MTExNjIxMTQ0N1owITEfMB0GA1UEAwwW\
        U2VsZi1tYWRlIGxpY2VuY2UgdGVzdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANDsiXnEiTaPLuT7\
        UbGJ1K3Ft82HMEzn3OglGl5MXrqaehaBf+xsXpdYc9UK/X5FWlj/SOqg/ZOW3LtkGK4TZWT9XlhnwdfgTVUEhEui\
        tq1qJXiKnigzVaQ4Y1qYqp4MpB+jrZlwmNfyjYhXs1MASdXBUqiFrqhXlKQsNIzNCzISOFJwMV/ldPCi6chPo6k0\
        Sut6fT52UyfPLsiSEv+hR7dpazOoe7W/pYKzbUH0vzP59xM3U3SfrqkFfeigxBD/2WL8g1QFSWiy8nRwlTfkLRcF\
        enoHt2co2pFbPG3i8AFTvmVYP/pc03s6tjX3psaKBLgFFm/992syCxdz/y7j/9sCAwEAAaNTMFEwHQYDVR0OBBYE\
        FA+TnsmW+2QRxm/MkXQGJ+7bJde3MB8GA1UdIwQYMBaAFA+TnsmW+2QRxm/MkXQGJ+7bJde3MA8GA1UdEwEB/wQF\
        MAMBAf8wDQYJKoZIhvcNAQELBQADggEBAIntZAZoXyF6m6rE1/Y7TGyuRGUdNIkyi29m8wODTZchCVQCBeia4bGR\
        R+xJTLUZbkG5CU3hT3jCLZ++nl0he7/1mJOeg0/nQvAY0L/T7qqV6mQKFpp0zvCAeYdhu7q4O46xlxuhd3VTd1e7\
        zjnE/raXnJTbNt2kWYCulnHZxHbMfSibeqv1HugMt0GnrUED0361viqCzU/oXZHYdSbF7XIdmgP6Yfll6VqqNJJG\
        6MVQMVmKPQHrehMergt/EWOm8GbySp0qdh4Fvvz4LBlpisNgtgDFXGfDOTTC4nVm3SjIo3RSq1mAMtIyOusyh3un\
        /ZoewsshYPG2TnFqzFlTri8=""";

    /** The signature of {@link #LICENCE} by the key of {@link #SELF_MADE_CERT}. */
    private static final String SIGNATURE = """
        AsGr5Gaa/NIrpyIp0ojvJ//DPHfYfmQEibe9wg5CG81A6B1xvWzJaHNkBgq8+bX/6/91UXgSX6WfQBRjQEcAMgff\
        1wkhCIcfvV+mVhOAeHKlRnY1ATN/IuWuJQtHtCPd3N9BPUgaxXZ9XHE43ul+OP0Ild95m8xS/o9tAxpeGoQkYDob\
        x+4tUmUuxQy6dB5D/cgT+W+Tu8/VJi0YKo1Bg3D17jzv6Jw/SNJ8lXoKzaW7YawHRKQQeyj6DQ4TPXdw0p5zIfyV\
        W8i0+TKy67FcWAnsc5+5F9muRLU9LzG0MYQm3kHhuSAQWOi0Aa4i+7eLX7yjFQxO/VmDdQX8YEs6aw==""";

    /** The licence the stand-in is asked to report: the right product, no constraint, no end. */
    private static final String LICENCE = "{\"products\":[{\"name\":\"" + PRODUCT + "\"}]}";

    /**
     * The code whose content passes the reconciler's checks on product, version, expiry and
     * offline use, so it reaches the report step and ends in ReportLicenseError.
     */
    private static final String REPORTED = code(LICENCE);

    @Test
    void activationEndsInTheStatusTheReconcilerComputes() throws InterruptedException {
        // A LinkedHashMap keeps insertion order, so the activations are created in the order they
        // are listed.
        var codes = new LinkedHashMap<String, String>();
        // Has only two dash-separated parts where a code has three, so the failure is
        // InvalidLicenseCode.
        codes.put("ActivationTest-format", "two-parts");
        // Three well-formed parts, but the first one decodes to "not json", which gives
        // DecodeLicenseError.
        codes.put("ActivationTest-decode", code("not json"));
        // The licence names the product "other" instead of PRODUCT, giving ProductMismatch.
        codes.put("ActivationTest-mismatch", code("{\"products\":[{\"name\":\"other\"}]}"));
        // The constraint >=999.0.0 is expected to fail against the running version, giving
        // VersionConstraint.
        codes.put("ActivationTest-version", code("{\"products\":[{\"name\":\"" + PRODUCT
            + "\",\"versionConstraint\":\">=999.0.0\"}]}"));
        // The expiry date lies in the past. The test expects state "expired" with a null
        // failureReason, so expiry is a state and not a failure.
        codes.put("ActivationTest-expired", code("{\"products\":[{\"name\":\"" + PRODUCT
            + "\",\"expiresAt\":\"2020-01-01T00:00:00Z\"}]}"));
        // The offline licence is bound to a different device id, giving InvalidOfflineLicense.
        codes.put("ActivationTest-offline", code("{\"offline\":true,\"annotations\":"
            + "{\"license.lxware.cn/device-id\":\"another-device\"},"
            + "\"products\":[{\"name\":\"" + PRODUCT + "\"}]}"));
        codes.put("ActivationTest-report", REPORTED);
        // Every activation is created before any is polled, so their reconciles can proceed while
        // the first status is awaited.
        codes.forEach(this::activate);

        assertFailure("ActivationTest-format", "InvalidLicenseCode");
        assertFailure("ActivationTest-decode", "DecodeLicenseError");
        assertFailure("ActivationTest-mismatch", "ProductMismatch");
        assertFailure("ActivationTest-version", "VersionConstraint");
        assertFailure("ActivationTest-offline", "InvalidOfflineLicense");
        // The expired activation is awaited on state rather than failureReason, since its
        // failureReason stays null.
        var expired = awaitStatus("ActivationTest-expired", s -> s.get("state") != null);
        assertThat(expired).containsEntry("state", "expired").containsEntry("failureReason", null);
        // two reports at start (the finalizer added re-triggers it), the third one is requeued
        var report = awaitStatus("ActivationTest-report",
            s -> ((Number) s.get("retries")).intValue() >= 3);
        assertThat(report).containsEntry("failureReason", "ReportLicenseError");
        // The refused report shows up as a failure message that starts with "Forbidden".
        assertThat((String) report.get("failureMessage")).startsWith("Forbidden");

        // Deletes every activation this test made, including those that failed early, and waits
        // for each one to be removed.
        for (var name : codes.keySet()) {
            deleteAndAwaitGone(name);
        }
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void deletingUnbindsTheCodeAndRemovesTheActivation(CapturedOutput output)
        throws InterruptedException {
        activate("ActivationTest-delete", REPORTED);
        // Any failure reason shows that the reconciler has run on the activation before it is
        // deleted.
        awaitStatus("ActivationTest-delete", s -> s.get("failureReason") != null);

        deleteAndAwaitGone("ActivationTest-delete");
        // The refused unbind only leaves this log line; the activation was still removed, as the
        // wait above confirmed.
        assertThat(output.getAll()).contains("Failed to delete license usage");
    }

    @Test
    void licenceCheckStaysClosedWithARefusedActivation() throws InterruptedException {
        activate("ActivationTest-check", REPORTED);
        // Waits for the report failure specifically, so the code has passed every content check
        // before the licence manager is asked for it.
        awaitStatus("ActivationTest-check",
            s -> "ReportLicenseError".equals(s.get("failureReason")));
        // the check reads this very code, rightly signed: only the chain to the root fails
        assertThat(Licenses.getLicenseManager().getLicenseCodeMono(PRODUCT).block())
            .isEqualTo(REPORTED);

        assertThat(CheckLicense.hasLicensedMono(PRODUCT).block()).isFalse();
        // a valid form without a checkout context would be redirected to the cart
        customer().post().uri("/shop/checkout/{id}/submit", "ActivationTest")
            .contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .body(BodyInserters.fromFormData("selectedAddressId", "1"))
            .exchange()
            .expectStatus().isBadRequest();

        deleteAndAwaitGone("ActivationTest-check");
    }

    /**
     * Standard Base64 output has no dash, so the encoded licence stays one part and the code
     * splits into three on its dashes.
     */
    private static String code(String licenceJson) {
        return encode(licenceJson) + "-" + SIGNATURE + "-" + SELF_MADE_CERT;
    }

    private static String encode(String text) {
        // Encodes the UTF-8 bytes with the standard, padded Base64 alphabet.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void activate(String name, String code) {
        // The body carries no status; the endpoint replaces any status with an empty one.
        admin().post().uri(ACTIVATIONS)
            .bodyValue(Map.of("metadata", Map.of("name", name),
                "spec", Map.of("productName", PRODUCT, "source", "raw", "rawCode", code)))
            .exchange()
            .expectStatus().isOk();
    }

    private void assertFailure(String name, String reason) throws InterruptedException {
        // Waits for any failure reason before comparing it, so a wrong reason fails the assertion
        // with the actual value instead of running until the timeout.
        var status = awaitStatus(name, s -> s.get("failureReason") != null);
        assertThat(status).containsEntry("state", "unknown").containsEntry("failureReason", reason);
    }

    /**
     * Polls the activation every 100 ms for up to 40 seconds and returns the first status the
     * predicate accepts. fail always throws, and its generic return type only lets the method end
     * in a return.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> awaitStatus(String name, Predicate<Map<String, Object>> done)
        throws InterruptedException {
        Map<String, Object> status = null;
        // Thread.sleep sits in the update clause of the for loop, so the first check runs at once
        // and each later one 100 ms after the previous one.
        for (var deadline = System.nanoTime() + Duration.ofSeconds(40).toNanos();
             System.nanoTime() < deadline; Thread.sleep(100)) {
            status = (Map<String, Object>) admin().get().uri(ACTIVATIONS + "/{name}", name)
                .exchange()
                .expectStatus().isOk()
                .expectBody(JSON).returnResult().getResponseBody().get("status");
            if (done.test(status)) {
                return status;
            }
        }
        return fail("Status of %s never came: %s", name, status);
    }

    /**
     * The delete response comes back while the activation may still exist, marked deleted while
     * its finalizers run. So removal is polled for up to 10 seconds until a GET answers 404.
     */
    private void deleteAndAwaitGone(String name) throws InterruptedException {
        admin().delete().uri(ACTIVATIONS + "/{name}", name).exchange().expectStatus().isOk();
        for (var deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
             System.nanoTime() < deadline; Thread.sleep(100)) {
            // returnResult(Void.class) reads only the status code without expecting 200, so a 404
            // does not fail the exchange.
            var gone = admin().get().uri(ACTIVATIONS + "/{name}", name).exchange()
                .returnResult(Void.class).getStatus().value() == 404;
            if (gone) {
                return;
            }
        }
        fail("Activation %s was never removed", name);
    }
}
