/*
 * Holds a server's certificate chain as a value object, compared element by element in order so it
 * can serve as a set key for chains approved earlier.
 */
package com.lanbefen.clienttools.arcutils.utils.net;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The certificate chain a server presented, server certificate first.
 */
public class SSLCertChain {
    private final X509Certificate[] certificates;

    public SSLCertChain(X509Certificate[] certificates) {
        // Copies the array so later changes by the caller cannot alter equality or the hash; null
        // becomes an empty chain.
        this.certificates = (certificates == null ? new X509Certificate[0] : certificates.clone());
    }

    public X509Certificate[] getCertificates() {
        // Returns a copy, which keeps the stored array fixed while the chain sits in a hash set.
        return certificates.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a subclass instance is never equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Order matters: the same two certificates in reverse order are not equal.
        return Arrays.equals(certificates, ((SSLCertChain) o).certificates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(certificates);
    }

    @Override
    public String toString() {
        // A two-certificate chain prints as SSLCertChain{[subject=..., issuer=..., notAfter=...],
        // [...]}.
        StringBuilder sb = new StringBuilder("SSLCertChain{");
        for (int i = 0; i < certificates.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("[subject=").append(certificates[i].getSubjectX500Principal().getName());
            sb.append(", issuer=").append(certificates[i].getIssuerX500Principal().getName());
            sb.append(", notAfter=").append(certificates[i].getNotAfter()).append(']');
        }
        sb.append('}');
        return sb.toString();
    }
}
