/*
 * Checked exception for adapter failures that can carry an HTTP status code. statusCode stays null
 * unless one of the two constructors taking httpStatusCode is used, so callers of getStatusCode
 * must handle null.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public class StorageAdapterException extends Exception {
    private Integer statusCode;

    public StorageAdapterException() {
    }

    public StorageAdapterException(String message) {
        super(message);
    }

    public StorageAdapterException(String s, Integer httpStatusCode) {
        super(s);
        statusCode = httpStatusCode;
    }

    public StorageAdapterException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public StorageAdapterException(Throwable throwable) {
        super(throwable);
    }

    public StorageAdapterException(Throwable throwable, Integer httpStatusCode) {
        super(throwable);
        statusCode = httpStatusCode;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
