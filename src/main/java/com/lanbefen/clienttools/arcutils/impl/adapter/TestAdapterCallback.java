/*
 * Hooks that TestHcapStorageAdapter notifies just before it forwards an intercepted operation to
 * the real adapter, so a test can record calls or make one fail. A callback that throws
 * StorageAdapterException stops the operation before the real adapter runs. closeCalled and
 * cancelCalled cannot throw checked exceptions.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;

import java.io.InputStream;

public interface TestAdapterCallback
{
    void closeCalled();

    void cancelCalled();

    void writeStreamCalled(String targetHost, String targetPath, InputStream is, FileMetadata ingestionMetadata) throws StorageAdapterException;

    /**
     * TestHcapStorageAdapter passes its source path here as host and its query string as
     * targetPath.
     */
    void getInputStreamCalled(String host, String targetPath) throws StorageAdapterException;

    void getMetadataCalled(String host, String targetPath, FileType fileType) throws StorageAdapterException;

    void getFileSizeCalled(ArcMoverFile file) throws StorageAdapterException;

    /**
     * The version and annotation of the request are not passed on, so calls differing only in
     * those look the same.
     */
    void getCustomMetadataStreamCalled(String path, FileType fileType) throws StorageAdapterException;

    void setCustomMetadataStreamCalled(final String targetPath, final InputStream metadataStream) throws StorageAdapterException;

    void mkdirCalled(String path, FileMetadata metadata) throws StorageAdapterException;

    void mkSymlinkCalled(String link, String target) throws StorageAdapterException;

    void deleteCalled(String path, boolean isDirectory, final DeleteJob.Operation operation, final String comment) throws StorageAdapterException;
}
