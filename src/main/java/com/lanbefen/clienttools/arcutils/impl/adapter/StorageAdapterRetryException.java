/*
 * Abstract base for adapter exceptions that report a retry wait through getRetryTime. No
 * constructor here sets a status code, so getStatusCode returns null.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public abstract class StorageAdapterRetryException extends StorageAdapterException {
    public abstract int getRetryTime();

    public StorageAdapterRetryException() {
    }

    public StorageAdapterRetryException(String s) {
        super(s);
    }

    public StorageAdapterRetryException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public StorageAdapterRetryException(Throwable throwable) {
        super(throwable);
    }

}
