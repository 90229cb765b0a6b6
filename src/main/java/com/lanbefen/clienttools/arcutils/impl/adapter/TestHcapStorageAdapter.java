/*
 * Wraps a real HCAPAdapter for tests and forwards every supported operation to it. Before
 * forwarding, the write, delete, close, cancel, read, metadata, size, custom-metadata-stream,
 * mkdir and symlink calls notify a TestAdapterCallback with their arguments. The remaining methods
 * forward straight to the wrapped adapter. The inherited HCAPAdapter state of this object is never
 * set up by the constructor shown, so results come from the wrapped instance.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.model.ArcMoverDirectory;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.net.SSLCertChain;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.http.NameValuePair;

public class TestHcapStorageAdapter extends HCAPAdapter
{
    /**
     * The real adapter that does the work; every forwarding method dereferences it, so it must not
     * be null.
     */
    private HCAPAdapter adapter;
    /**
     * Notified before each intercepted call; it must not be null for those methods.
     */
    private TestAdapterCallback callback;

    public TestHcapStorageAdapter(HCAPAdapter adapter, TestAdapterCallback callback)
    {
        this.adapter = adapter;
        this.callback = callback;
    }

    /*
    * METHODS THAT CALL THE CALLBACK
     */
    @Override
    public SSLCertChain getSSLCerts() throws IOException, StorageAdapterException
    {
        // Forwarded without a callback notification.
        return adapter.getSSLCerts();
    }

    @Override
    public void writeObjectFromStream(String targetNode, String targetPath, InputStream is, FileMetadata ingestionMetadata) throws StorageAdapterException
    {
        // The callback receives the same stream that is then handed to the adapter, so any bytes
        // the callback reads are no longer there for the write.
        callback.writeStreamCalled(targetNode, targetPath, is, ingestionMetadata);
        adapter.writeObjectFromStream(targetNode, targetPath, is, ingestionMetadata);
    }

    @Override
    public void setMetadata(String host, String path, FileMetadata metadata) throws StorageAdapterException
    {
        // Metadata updates through this wrapper always fail and are neither forwarded nor reported
        // to the callback.
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String path, boolean isDirectory, DeleteJob.Operation operation, String reason) throws StorageAdapterException
    {
        callback.deleteCalled(path, isDirectory, operation, reason);
        // Forwards to the five-argument overload of the wrapped adapter with a fixed false.
        adapter.delete(path, isDirectory, operation, reason, false);
    }

    @Override
    protected List<NameValuePair> handleDeleteOperation(DeleteJob.Operation operation, String reason) throws StorageAdapterLiteralException
    {
        // Protected hooks are forwarded too, so code in the base class that calls them gets the
        // wrapped adapter's behaviour.
        return adapter.handleDeleteOperation(operation, reason);
    }

    @Override
    protected String getErrorHeader()
    {
        return adapter.getErrorHeader();
    }

    @Override
    public void close()
    {
        callback.closeCalled();
        adapter.close();
    }

    @Override
    public void cancel()
    {
        callback.cancelCalled();
        adapter.cancel();
    }

    @Override
    public InputStream getInputStream(String sourcePath, String query) throws StorageAdapterException
    {
        // Reports the path and query before opening, so a throwing callback prevents the stream
        // from being opened.
        callback.getInputStreamCalled(sourcePath, query);
        return adapter.getInputStream(sourcePath, query);
    }

    @Override
    public FileMetadata getMetadata(String path, String queryString, FileType fileType, boolean isVersion) throws StorageAdapterException
    {
        // The isVersion flag reaches only the adapter, not the callback.
        callback.getMetadataCalled(path, queryString, fileType);
        return adapter.getMetadata(path, queryString, fileType, isVersion);
    }

    @Override
    public long getFileSize(ArcMoverFile file) throws StorageAdapterException
    {
        callback.getFileSizeCalled(file);
        return adapter.getFileSize(file);
    }

    @Override
    public InputStream getCustomMetadataStream(String path, Long version, FileType fileType) throws StorageAdapterException
    {
        // Routes through the four-argument overload with a null annotation, so the callback fires
        // exactly once per request.
        return this.getCustomMetadataStream(path, version, fileType, null);
    }

    @Override
    public InputStream getCustomMetadataStream(String path, Long version, FileType fileType, String annotation) throws StorageAdapterException
    {
        callback.getCustomMetadataStreamCalled(path, fileType);
        return adapter.getCustomMetadataStream(path, version, fileType, annotation);
    }

    @Override
    public void setCustomMetadataStream(String file, InputStream metadata) throws StorageAdapterException
    {
        // Same pattern as the read overload: one callback notification, via the three-argument
        // form with a null annotation.
        this.setCustomMetadataStream(file, metadata, null);
    }

    @Override
    public void setCustomMetadataStream(String file, InputStream metadata, String annotation) throws StorageAdapterException
    {
        callback.setCustomMetadataStreamCalled(file, metadata);
        adapter.setCustomMetadataStream(file, metadata, annotation);
    }

    @Override
    public void mkdir(String targetPath, FileMetadata metadata) throws StorageAdapterException
    {
        callback.mkdirCalled(targetPath, metadata);
        adapter.mkdir(targetPath, metadata);
    }

    @Override
    public void mkSymlink(String linkName, String targetName) throws StorageAdapterException
    {
        callback.mkSymlinkCalled(linkName, targetName);
        adapter.mkSymlink(linkName, targetName);
    }

    /**
     * METHODS THAT JUST DELEGATE TO THE REAL ADAPTER
     */

    @Override
    public boolean exists(String path) throws StorageAdapterException
    {
        // From here on, calls go to the wrapped adapter with no callback notification.
        return adapter.exists(path);
    }

    @Override
    public void deleteCustomMetadata(String path) throws StorageAdapterException
    {
        adapter.deleteCustomMetadata(path);
    }

    @Override
    public ArcMoverFile createArcMoverFileObject(XMLStreamReader xmlr, ArcMoverDirectory caller) throws StorageAdapterException
    {
        return adapter.createArcMoverFileObject(xmlr, caller);
    }

    @Override
    public String getCustomMetadata(String path, Long version, FileType fileType) throws StorageAdapterException
    {
        return adapter.getCustomMetadata(path, version, fileType);
    }

    @Override
    public void setCustomMetadata(String file, String metadata) throws StorageAdapterException
    {
        adapter.setCustomMetadata(file, metadata);
    }

    @Override
    public AbstractProfileBase getProfile()
    {
        return adapter.getProfile();
    }

    @Override
    public void setProfile(AbstractProfileBase profile)
    {
        adapter.setProfile(profile);
    }

    @Override
    public void abortASAP()
    {
        adapter.abortASAP();
    }

    // Methods that we will likely never need to implement.
    @Override
    protected void executeMethod(HcapAdapterCookie cookie) throws IOException
    {
    }
    
    /**
     * Lets the wrapped adapter decide whether directory metadata is copied.
     */
    @Override
    public boolean copyDirMetadataWhenMigrating() 
    {
        return adapter.copyDirMetadataWhenMigrating();
    }
}
