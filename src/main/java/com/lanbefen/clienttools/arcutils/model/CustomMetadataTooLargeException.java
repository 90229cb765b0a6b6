package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterLiteralException;

/**
 * Thrown when custom metadata read into memory grows past the customMetadata.max_in_memory_size
 * property. It is a literal adapter exception, so the operation is not retried.
 */
public class CustomMetadataTooLargeException extends StorageAdapterLiteralException {

    public CustomMetadataTooLargeException() {
        super("Custom metadata is larger than the maximum in-memory size (customMetadata.max_in_memory_size)");
    }
}
