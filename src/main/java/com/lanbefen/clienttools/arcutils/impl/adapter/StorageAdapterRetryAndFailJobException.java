/*
 * Retry exception with a fixed getRetryTime of 15000; its package-private constructor limits
 * creation to this package.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public class StorageAdapterRetryAndFailJobException extends StorageAdapterRetryException {
    private final int RETRY_TIME = 15 * 1000;

    public int getRetryTime() {
        return RETRY_TIME;
    }

     StorageAdapterRetryAndFailJobException(String msg) {
         super(msg);
     }
}
