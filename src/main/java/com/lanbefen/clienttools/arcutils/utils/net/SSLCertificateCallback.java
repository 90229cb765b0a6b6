package com.lanbefen.clienttools.arcutils.utils.net;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

/**
 * Told about the certificate chain a server presents for a profile.
 */
public interface SSLCertificateCallback {

    /**
     * The user's answer for a chain the JVM does not trust.
     */
    public static enum AllowSSLCert {
        NO,
        THIS_SESSION_ONLY,
        PERMANENTLY
    }

    /**
     * The chain was verified by the default trust store.
     */
    void validCertCallback(AbstractProfileBase profile, SSLCertChain certChain);

    /**
     * The chain could not be verified; warningString says why. The answer decides whether the
     * connection goes ahead.
     */
    AllowSSLCert exceptionCallback(AbstractProfileBase profile, SSLCertChain certChain, String warningString);
}
