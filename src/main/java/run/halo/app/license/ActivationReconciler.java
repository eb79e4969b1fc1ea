/*
 * Reconciles Activation extensions by checking each one's activation code and recording the
 * outcome in its status. On deletion, a finalizer guards a call that releases the license usage
 * before the object can go. Otherwise the code goes through a chain of checks: three-part format,
 * Base64 JSON license data, offline validity, product match, version constraint and expiry. It
 * then reports the code to the license service, retrying with exponential backoff on failure.
 * Every step edits the fetched object in place, and one client.update per pass writes the spec,
 * annotations and status back.
 */
package run.halo.app.license;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static run.halo.app.extension.ExtensionUtil.addFinalizers;
import static run.halo.app.extension.ExtensionUtil.isDeleted;
import static run.halo.app.extension.ExtensionUtil.removeFinalizers;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.infra.utils.VersionUtils;

@Slf4j
@Component
public class ActivationReconciler implements Reconciler<Request> {

    /**
     * Report failures allowed before giving up; retries runs 0 to 14 with growing delays, and the
     * failure after that marks the activation MaxRetryCountExceeded.
     */
    private static final int MAX_RETRIES = 15;

    /**
     * Finalizer that keeps a deleted Activation in place until its license usage has been unbound.
     */
    private static final String USAGE_DELETION = "license.pro.halo.run/usage-deletion";

    /**
     * Annotation holding the previous raw code when the license service returns a newer one.
     */
    private static final String OLD_LICENSE_ANNO = "license.pro.halo.run/old-license";

    /**
     * Base delay, doubled for each recorded retry in resolveState.
     */
    private static final Duration INIT_RETRY_DELAY = Duration.ofSeconds(5);

    private final ExtensionClient client;

    private final LicenseService licenseService;

    private final BuildProperties buildProperties;

    /**
     * Source of every timestamp and of the expiry comparison; it is replaceable through setClock.
     */
    private Clock clock;

    public ActivationReconciler(ExtensionClient client,
        LicenseService licenseService,
        BuildProperties buildProperties) {
        this.client = client;
        this.licenseService = licenseService;
        this.buildProperties = buildProperties;
        this.clock = Clock.systemDefaultZone();
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Result reconcile(Request request) {
        // A name that no longer resolves yields doNotRetry, so a vanished object ends
        // reconciliation quietly.
        return client.fetch(Activation.class, request.name())
            .map(activation -> {
                var spec = activation.getSpec();
                var status = activation.getStatus();
                var result = Result.doNotRetry();
                if (isDeleted(activation)) {
                    // removeFinalizers returns true only if the finalizer was present, so
                    // unbinding and the update happen once per deletion.
                    if (removeFinalizers(activation.getMetadata(), Set.of(USAGE_DELETION))) {
                        // delete license usage
                        unbind(activation);
                        client.update(activation);
                    }
                    return result;
                }
                // Added on every live pass, before any check, so that even an invalid activation
                // is unbound on deletion.
                addFinalizers(activation.getMetadata(), Set.of(USAGE_DELETION));
                status.setSynchronizesAt(clock.instant());
                // For raw sources, a new or blank raw code clears all derived status. A code that
                // has not changed keeps its retry count, so backoff goes on across passes.
                if (Objects.equals(Activation.Source.raw, spec.getSource())) {
                    // reset status, and let the reconciler re-resolve the state.
                    var rawCode = spec.getRawCode();
                    if (StringUtils.isBlank(rawCode)
                        || !Objects.equals(rawCode, status.getActivationCode())) {
                        status.setRetries(0);
                        status.setState(Activation.State.unknown);
                        status.setActivationCode(rawCode);
                        status.setFailureMessage(null);
                        status.setFailureReason(null);
                        status.setExpiresAt(null);
                    }
                }
                // A null from resolveState means no specific requeue; an active state then becomes
                // a daily recheck, and any other outcome is returned as it is.
                result = resolveState(activation);
                if (result == null
                    && status.getState() != null
                    && status.getState() == Activation.State.active) {
                    result = new Result(true, Duration.ofDays(1));
                }
                // update status
                client.update(activation);
                return result;
            })
            .orElseGet(Result::doNotRetry);
    }

    /**
     * Releases usage for the code recorded in status. The service call is retried 3 times, and
     * errors are logged and swallowed. It blocks for at most one minute, and Reactor throws if
     * that time runs out.
     */
    private void unbind(Activation activation) {
        var status = activation.getStatus();
        if (status != null && StringUtils.isNotBlank(status.getActivationCode())) {
            var activationCode = status.getActivationCode();
            licenseService.unbindLicense(activationCode)
                .retry(3)
                .onErrorResume(Throwable.class, e -> {
                    log.warn("Failed to delete license usage. Error message: {}", e.getMessage());
                    return Mono.empty();
                })
                .block(Duration.ofMinutes(1));
        }
    }

    /**
     * Works out state from status.activationCode and returns a requeue Result only for a report
     * failure that will be retried. Each validation failure sets state unknown with a Reason and
     * returns null.
     */
    private Result resolveState(Activation activation) {
        var status = activation.getStatus();
        var activationCode = status.getActivationCode();
        if (StringUtils.isBlank(activationCode)) {
            return null;
        }
        // A valid code has exactly three dash-separated parts; only the first, Base64 JSON license
        // data, is decoded here.
        var codeParts = activationCode.split("-");
        if (codeParts.length != 3) {
            status.setFailureReason(Reason.INVALID_LICENSE_CODE);
            status.setFailureMessage("Invalid license code format: " + activationCode);
            status.setState(Activation.State.unknown);
            return null;
        }
        LicenseData licenseData;
        try {
            var licenseDataBase64 = codeParts[0];
            // Invalid Base64 and JSON that will not parse both land in the catch below as
            // DecodeLicenseError, with the exception message as the failure text.
            var licenseDataBytes = Base64.getDecoder().decode(licenseDataBase64);
            licenseData = JsonUtils.jsonToObject(
                new String(licenseDataBytes, StandardCharsets.UTF_8),
                LicenseData.class
            );
        } catch (Exception e) {
            status.setFailureReason(Reason.DECODE_LICENSE_ERROR);
            status.setFailureMessage(e.getMessage());
            status.setState(Activation.State.unknown);
            return null;
        }

        if (licenseData.isOffline()) {
            var valid = licenseService.validateOfflineLicenseData(licenseData);
            if (!valid) {
                status.setState(Activation.State.unknown);
                status.setFailureReason(Reason.INVALID_OFFLINE_LICENSE);
                status.setFailureMessage("The offline license code is invalid. Please check "
                    + "if the device ID and hostname match.");
                return null;
            }
        }

        var spec = activation.getSpec();
        var productName = spec.getProductName();
        // The first product whose name equals the spec's productName is used; any other products
        // in the license are ignored.
        Optional<LicenseData.Product> matchedProdOpt = licenseData.getProducts()
            .stream()
            .filter(app -> Objects.equals(app.getName(), productName))
            .findFirst();

        if (matchedProdOpt.isEmpty()) {
            status.setFailureReason(Reason.PRODUCT_MISMATCH);
            status.setFailureMessage("Product " + spec.getProductName()
                + " was not found in license.");
            status.setState(Activation.State.unknown);
            return null;
        }

        // check the product's version constraint and expiration
        var product = matchedProdOpt.get();
        log.debug("Checking version constraint: {} for product: {}",
            product.getVersionConstraint(), productName);
        var versionConstraint = product.getVersionConstraint();
        // A blank constraint skips the version check, so every build version is accepted.
        if (StringUtils.isNotBlank(versionConstraint)) {
            var versionMatched = VersionUtils.checkVersionConstraint(
                buildProperties.getVersion(),
                versionConstraint
            );
            if (!versionMatched) {
                status.setState(Activation.State.unknown);
                status.setFailureReason(Reason.VERSION_CONSTRAINT);
                status.setFailureMessage("Version %s does not match constraint %s."
                    .formatted(buildProperties.getVersion(), versionConstraint));
                return null;
            }
        }

        log.debug("Checking if the license is expired");
        Instant productExpiredAt = product.getExpiresAt();
        status.setExpiresAt(productExpiredAt);
        // Set to active before the expiry check, so a code that fails to report later stays active
        // unless the retry limit is reached.
        status.setState(Activation.State.active);
        // An expiry earlier than now gives expired with failures cleared, and no report is sent. A
        // null expiry never expires.
        if (productExpiredAt != null && productExpiredAt.isBefore(clock.instant())) {
            status.setState(Activation.State.expired);
            status.setFailureReason(null);
            status.setFailureMessage(null);
            return null;
        }
        status.setExpiresAt(null);

        // A negative count would make Math.pow yield a fraction that casts to zero, giving an
        // immediate retry.
        if (status.getRetries() < 0) {
            status.setRetries(0);
        }
        try {
            var response = licenseService.reportLicense(activationCode)
                .block(Duration.ofMinutes(1));
            if (log.isDebugEnabled()) {
                log.debug("Report license response: {}", response);
            }
            if (response != null && isNotBlank(response.getLatestLicenseCode())) {
                log.info("Latest license code detected, license code will be updated.");
                // The current raw code is kept in the annotation. The spec then gets the new code,
                // which differs from status.activationCode, so the next reconcile resets status
                // and checks the new code.
                if (isNotBlank(spec.getRawCode())) {
                    if (activation.getMetadata().getAnnotations() == null) {
                        activation.getMetadata().setAnnotations(new HashMap<>());
                    }
                    activation.getMetadata().getAnnotations()
                        .put(OLD_LICENSE_ANNO, spec.getRawCode());
                }
                spec.setRawCode(response.getLatestLicenseCode());
            }
            status.setRetries(0);
            status.setState(Activation.State.active);
            status.setFailureMessage(null);
            status.setFailureReason(null);
            status.setSynchronizesAt(clock.instant());
        } catch (Exception e) {
            // skip if it is an offline license
            if (licenseData.isOffline()) {
                log.debug("Skip failure if it is an offline license");
                return null;
            }
            log.debug("Failed to report license.", e);
            int retries = status.getRetries();
            if (retries >= MAX_RETRIES) {
                log.error("Failed to report license after {} retries", MAX_RETRIES, e);
                status.setFailureReason(Reason.MAX_RETRY_COUNT_EXCEEDED);
                status.setFailureMessage("Failed to report license after " + MAX_RETRIES
                    + " retries");
                status.setState(Activation.State.unknown);
                return null;
            }
            // Delay is 5s times 2^retries: retries 0 gives 5s, 3 gives 40s, and 14 gives 81920s,
            // about 22.75 hours.
            var retryAfter = INIT_RETRY_DELAY.multipliedBy((long) Math.pow(2, retries));
            status.setFailureReason(Reason.REPORT_LICENSE_ERROR);
            var nextRetryAt = clock.instant().plus(retryAfter);
            status.setFailureMessage(e.getMessage() + ". The next retry will be at " + nextRetryAt);
            // The incremented count is persisted by the update in reconcile, which is how backoff
            // carries over between passes.
            status.setRetries(retries + 1);
            log.warn("Failed to report license. Retry({}) after {}. Error: {}",
                retries, retryAfter, e.getMessage());
            return Result.requeue(retryAfter);
        }
        return null;
    }

    @Override
    public Controller setupWith(ControllerBuilder controllerBuilder) {
        // Watches Activation extensions and passes each changed object's name to reconcile as a
        // Request.
        return controllerBuilder.extension(new Activation())
            .build();
    }

    private static boolean shouldRetry(Exception e) {
        return true;
    }

    /**
     * An enum with no constants, used only as a holder for the failureReason strings written into
     * status.
     */
    enum Reason {
        ;
        static final String INVALID_LICENSE_CODE = "InvalidLicenseCode";
        static final String INVALID_OFFLINE_LICENSE = "InvalidOfflineLicense";
        static final String SYSTEM_ERROR = "SystemError";
        static final String DECODE_LICENSE_ERROR = "DecodeLicenseError";
        static final String MAX_RETRY_COUNT_EXCEEDED = "MaxRetryCountExceeded";
        static final String LICENSE_SERVER_UNAVAILABLE = "LicenseServerUnavailable";
        static final String REPORT_LICENSE_ERROR = "ReportLicenseError";
        static final String PRODUCT_MISMATCH = "ProductMismatch";
        static final String VERSION_CONSTRAINT = "VersionConstraint";
    }
}
