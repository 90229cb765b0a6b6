/*
 * Retry exception with a fixed getRetryTime of 30000 (30 * 1000), twice the retry-and-fail-job
 * value. The constructors only forward message and cause to the base class.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public class StorageAdapterServerRetryException extends StorageAdapterRetryException {

    private final int RETRY_TIME = 30 * 1000;

    public StorageAdapterServerRetryException() {
        super();
    }

    public StorageAdapterServerRetryException(String message) {
        super(message);
    }

    public StorageAdapterServerRetryException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageAdapterServerRetryException(Throwable cause) {
        super(cause);
    }

    public int getRetryTime() {
        return RETRY_TIME;
    }
}
