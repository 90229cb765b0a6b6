/*
 * Retry exception whose wait comes from the HTTP_RETRY_FAILURE_WAIT property. getAsInt is called
 * once per instance at construction, so each exception keeps the value read when it was created.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;

public class StorageAdapterHttpRetryException extends StorageAdapterRetryException {

    private final int RETRY_TIME = HCPMoverProperties.HTTP_RETRY_FAILURE_WAIT.getAsInt();

    public StorageAdapterHttpRetryException() {
        super();
    }

    public StorageAdapterHttpRetryException(String message) {
        super(message);
    }

    public StorageAdapterHttpRetryException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageAdapterHttpRetryException(Throwable cause) {
        super(cause);
    }

    public int getRetryTime() {
        return RETRY_TIME;
    }
}
