package com.lanbefen.clienttools.arcutils.impl.adapter;

/**
 * This is an adapter-specific exception that should be parsed
 * for details as to what happened.
 *
 * This is a subclass of StorageAdapterException so that callers can catch
 * this case specifically.
 */

public class StorageAdapterLiteralException extends StorageAdapterException {
    /**
     * Only the message constructors are public. The protected ones are open to subclasses and to
     * this package.
     */
    protected StorageAdapterLiteralException() {
    }

    public StorageAdapterLiteralException(String s) {
        super(s);
    }

    public StorageAdapterLiteralException(String s, Integer httpStatusCode) {
        super(s, httpStatusCode);
    }

    protected StorageAdapterLiteralException(String s, Throwable throwable) {
        super(s, throwable);
    }

    protected StorageAdapterLiteralException(Throwable throwable) {
        super(throwable);
    }

    protected StorageAdapterLiteralException(Throwable throwable, Integer httpStatusCode) {
        super(throwable, httpStatusCode);
    }
}
