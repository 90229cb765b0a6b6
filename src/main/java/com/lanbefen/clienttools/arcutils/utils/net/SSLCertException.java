package com.lanbefen.clienttools.arcutils.utils.net;

import java.io.IOException;

/**
 * An SSL failure while fetching a server's certificates. It carries whatever chain was received.
 */
public class SSLCertException extends IOException {
    private SSLCertChain certChain;

    public SSLCertException(Throwable cause, SSLCertChain certChain) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.certChain = certChain;
    }

    public SSLCertChain getCertChain() {
        return certChain;
    }
}
