/*
 * Verifies product license tokens made of three Base64 segments joined by dashes: the license
 * payload, its signature and a certificate. The certificate must chain to the embedded root
 * through PKIX path building and validation, and its public key then checks the SHA256withRSA
 * signature over the payload. A blocking and a reactive entry point share these steps, both
 * reading the token from Licenses.getLicenseManager() and yielding false when that manager is
 * null. The reactive variant runs the checks on the bounded-elastic scheduler and turns errors or
 * an empty token into false.
 */
package run.halo.app.license;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * <p>Utility class for Providing License Verification.</p>
 */
@Slf4j
public enum CheckLicense {
    /**
     * An enum with no constants cannot be instantiated, so the type only serves as a holder for
     * its static methods.
     */
    ;

    /**
     * PEM text of the sole trust anchor; createCertificate parses it again on each call.
     */
    private static final String ROOT_CERT = """
        -----BEGIN CERTIFICATE-----
        MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
        VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
        MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
        MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
        MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
        MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
        TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
        TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
        DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
        g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
        GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
        lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
        SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
        rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
        hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
        FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
        Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
        0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
        WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
        Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
        VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
        AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
        UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
        BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
        KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
        Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
        KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
        c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
        uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
        UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
        5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
        fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
        -----END CERTIFICATE-----""";
    
    /**
     * Reactive form of hasLicensed, emitting exactly one boolean: the signature result, or false
     * for a missing manager, a missing token, a malformed token or any exception in the checks.
     */
    public static Mono<Boolean> hasLicensedMono(String productName) {
        // Deferring makes the manager lookup happen on each subscription rather than when the Mono
        // is assembled.
        return Mono.defer(() -> {
            var licenseManager = Licenses.getLicenseManager();
            if (licenseManager == null) {
                log.debug("License manager was not ready.");
                return Mono.just(false);
            }
            return licenseManager.getLicenseCodeMono(productName)
                .flatMap(licenseToken -> Mono.fromCallable(() -> {
                    // Only the first three segments are used, so "a-b-c-d" checks a, b and c,
                    // while "a-b" gives two parts and returns false; the standard Base64 alphabet
                    // has no dash, so the dashes cannot clash with segment content.
                    var parts = licenseToken.split("-");
                    if (parts.length < 3) {
                        return false;
                    }
                    var decoder = Base64.getDecoder();
                    var licenseBytes = decoder
                        .decode(parts[0]);
                    var signatureBytes = decoder
                        .decode(parts[1]);
                    var certBytes = decoder
                        .decode(parts[2]);
                    // Throws unless the certificate chains to ROOT_CERT, so a signature made by a
                    // self-supplied key never reaches verification.
                    var cert = createCertificate(certBytes);
                    var sign = Signature.getInstance("SHA256withRSA");
                    sign.initVerify(cert);
                    sign.update(licenseBytes);
                    return sign.verify(signatureBytes);
                })
                    .subscribeOn(Schedulers.boundedElastic())
                    .onErrorResume(Exception.class, e -> {
                        if (log.isDebugEnabled()) {
                            log.error("Failed to check license", e);
                        }
                        return Mono.just(false);
                    })
                )
                .switchIfEmpty(Mono.fromSupplier(() -> {
                    // Reached when the manager's Mono completes without a token, so an absent
                    // license yields false instead of an empty result.
                    if (log.isDebugEnabled()) {
                        log.debug("License code was not found for product: {}", productName);
                    }
                    return false;
                }));
        });
    }

    /**
     * <p>Check if there is a valid license under the given product name.</p>
     *
     * @param productName Product name.
     * @return true if it has been licensed; false otherwise.
     */
    public static boolean hasLicensed(String productName) {
        // Same steps as hasLicensedMono, but run on the calling thread.
        var licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        String licenseToken = licenseManager.getLicenseCode(productName).orElse(null);
        // A null or whitespace-only token is treated as no license.
        if (StringUtils.isNotBlank(licenseToken)) {
            var parts = licenseToken.split("-");
            if (parts.length < 3) {
                log.error("The format of license token was invalid");
                return false;
            }
            var decoder = Base64.getDecoder();
            var licenseBytes = decoder
                .decode(parts[0]);
            var signatureBytes = decoder
                .decode(parts[1]);
            var certBytes = decoder
                .decode(parts[2]);
            // Only the checked certificate and signature exceptions listed below are caught and
            // turned into false.
            try {
                var cert = createCertificate(certBytes);
                var sign = Signature.getInstance("SHA256withRSA");
                sign.initVerify(cert);
                sign.update(licenseBytes);
                return sign.verify(signatureBytes);
            } catch (CertificateException | InvalidAlgorithmParameterException
                     | NoSuchAlgorithmException | CertPathBuilderException
                     | CertPathValidatorException | SignatureException
                     | InvalidKeyException e) {
                log.error("Failed to check license", e);
            }
        } else {
            log.debug("License token is blank");
        }
        // Reached for a blank token or a caught exception.
        return false;
    }

    /**
     * Parses the supplied certificate, proves it chains to ROOT_CERT and returns it for signature
     * verification; any failure surfaces as an exception rather than a null result.
     */
    public static Certificate createCertificate(byte[] certBytes) throws CertificateException,
        InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        CertPathBuilderException, CertPathValidatorException {
        var cf = CertificateFactory.getInstance("X.509");
        var cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
        var caCert = (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));
        // Null name constraints mean the root places no restriction on the subjects of
        // certificates it anchors.
        var trustAnchor = new TrustAnchor(caCert, null);
        var trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);

        var certSelector = new X509CertSelector();
        // The selector pins the path target to exactly this certificate, so the builder cannot
        // pick a different end certificate from the store.
        certSelector.setCertificate(cert);

        var pkixParams = new PKIXBuilderParameters(trustAnchors, certSelector);
        // Revocation is not checked, so validation needs no CRL or OCSP access.
        pkixParams.setRevocationEnabled(false);
        // Validity dates are evaluated at the certificate's own notBefore instant rather than the
        // current time.
        pkixParams.setDate(cert.getNotBefore());
        // The store offers only the root and the supplied certificate, so the only path that can
        // be built is a direct issuance from the root with no intermediates.
        Set<X509Certificate> allCerts = Set.of(caCert, cert);
        pkixParams.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(allCerts)));

        // Throws CertPathBuilderException when no path from the certificate to the trust anchor
        // can be formed.
        var result = CertPathBuilder.getInstance("PKIX").build(pkixParams);
        CertPath certPath = result.getCertPath();
        if (certPath != null) {
            var validator = CertPathValidator.getInstance("PKIX");
            // Validation re-checks the built path with the same parameters and throws
            // CertPathValidatorException on failure, so the return below only runs for a valid
            // path.
            validator.validate(certPath, pkixParams);
            return cert;
        }
        // Unchecked, so hasLicensed's catch list does not cover it, while hasLicensedMono's
        // Exception handler does.
        throw new RuntimeException("Certificate was invalid.");
    }
    
}
