/*
 * Decides whether a TLS server chain is accepted by asking the JVM's default X509 trust manager
 * first and falling back to earlier user approvals and then the callback. Approvals live in two
 * places: a set shared across every instance for the process lifetime, and a user property keyed
 * by the server certificate's SHA-256. The profile and callback may both be null; with no
 * callback, every untrusted chain not approved earlier is rejected. Client checks and accepted
 * issuers come from the default manager unchanged.
 */
package com.lanbefen.clienttools.arcutils.utils.net;

import com.lanbefen.clienttools.arcutils.config.ConfigurationException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.profile.HCAPProfile;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Checks server chains against the JVM's default trust store and reports every chain to the
 * callback. A chain the store rejects is accepted only when the callback allows it; an allowed
 * chain is remembered until the JVM exits, so the user is asked once per session. A server
 * certificate allowed PERMANENTLY is recorded in the user properties as
 * "ssl.allowed_cert.&lt;SHA-256 of the certificate&gt;=true" and accepted in later sessions too.
 */
public class GetCertsX509TrustManager implements X509TrustManager {
    private static final Logger LOG = Logger.getLogger(GetCertsX509TrustManager.class.getName());

    /**
     * Followed by 64 lowercase hex characters, the SHA-256 of the server certificate's DER
     * encoding.
     */
    public static final String ALLOWED_CERT_PROPERTY_PREFIX = "ssl.allowed_cert.";

    /**
     * Chains the user allowed during this run of the program.
     */
    private static final Set<SSLCertChain> allowedChains = Collections.synchronizedSet(new HashSet<SSLCertChain>());

    private final HCAPProfile profile;
    private final SSLCertificateCallback callback;
    private final X509TrustManager defaultTrustManager;

    public GetCertsX509TrustManager(HCAPProfile profile, SSLCertificateCallback callback)
            throws NoSuchProviderException, KeyStoreException, NoSuchAlgorithmException {
        this.profile = profile;
        this.callback = callback;

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store.
        tmf.init((KeyStore) null);
        X509TrustManager x509 = null;
        // The first X509 manager found is used; any others are ignored.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                x509 = (X509TrustManager) tm;
                break;
            }
        }
        if (x509 == null) {
            // Construction fails instead of leaving a null manager that every check would
            // dereference.
            throw new KeyStoreException("No X509TrustManager in the default trust manager factory");
        }
        defaultTrustManager = x509;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // No fallback for client chains: the default manager's verdict is final.
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Built before the check so the same chain object goes to either callback and to the
        // session set.
        SSLCertChain certChain = new SSLCertChain(chain);
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
            // The valid callback runs only when the default check passes, and then the method
            // returns normally.
            if (callback != null) {
                callback.validCertCallback(profile, certChain);
            }
        } catch (CertificateException e) {
            String allowedKey = getAllowedCertKey(chain);
            // Approval from this run or from the saved property skips the callback; the property
            // is read only when a key could be computed.
            if (allowedChains.contains(certChain)
                    || (allowedKey != null && ConfigurationHelper.getBooleanProperty(allowedKey, false))) {
                LOG.log(Level.FINE, "Using certificate chain allowed earlier for profile " + profile);
                if (profile != null) {
                    profile.setSSLCertChain(certChain);
                }
                return;
            }
            SSLCertificateCallback.AllowSSLCert answer = SSLCertificateCallback.AllowSSLCert.NO;
            if (callback != null) {
                answer = callback.exceptionCallback(profile, certChain, e.getMessage());
            }
            // A null answer counts as NO, and the original exception is thrown again.
            if (answer == null || answer == SSLCertificateCallback.AllowSSLCert.NO) {
                LOG.log(Level.INFO, "Certificate chain rejected for profile " + profile + ": " + e.getMessage());
                throw e;
            }
            // Both THIS_SESSION_ONLY and PERMANENTLY add the chain to the session set, so the
            // callback is not asked again for the same chain while the JVM runs.
            allowedChains.add(certChain);
            if (answer == SSLCertificateCallback.AllowSSLCert.PERMANENTLY && allowedKey != null) {
                try {
                    ConfigurationHelper.setUserProperty(allowedKey, "true");
                } catch (ConfigurationException ce) {
                    // A failed save is only logged; the chain is still accepted for this session.
                    LOG.log(Level.WARNING, "Could not save the permanently allowed certificate for profile " + profile, ce);
                }
            }
        }
    }

    /**
     * The property key for the server certificate, chain[0]; null when there is none.
     */
    private static String getAllowedCertKey(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return null;
        }
        try {
            // The key depends only on chain[0], so the same server certificate with a different
            // intermediate still matches the saved approval.
            return ALLOWED_CERT_PROPERTY_PREFIX + DigestUtils.sha256Hex(chain[0].getEncoded());
        } catch (CertificateEncodingException e) {
            LOG.log(Level.WARNING, "Could not encode the server certificate", e);
            return null;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Passed through unchanged, so clients see only the default store's issuers.
        return defaultTrustManager.getAcceptedIssuers();
    }
}
