package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.io.IOException;
import java.io.InputStream;

/**
 * Custom metadata of an object, or to be applied to objects. In the PROFILED form the value is
 * the path of the object whose custom metadata is read from the source, optionally at a version
 * and for a named annotation.
 */
public class CustomMetadata extends StructuredMetadata {

    private Long version;
    private String annotation;

    public CustomMetadata(Form form, String value) {
        this(form, value, null, null);
    }

    public CustomMetadata(Form form, String value, Long version) {
        this(form, value, version, null);
    }

    public CustomMetadata(Form form, String value, Long version, String annotation) {
        super(form, value);
        this.version = version;
        this.annotation = annotation;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * Null for the unnamed (default) custom metadata.
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Reads the stream from the given adapter, or from a new adapter for the profile when none is
     * given. Adapter failures are wrapped with the StorageAdapterException as cause.
     */
    @Override
    protected InputStream handleProfiledMetadata(AbstractProfileBase profile, StorageAdapter adapter)
        throws JobException {
        StorageAdapter sourceAdapter = (adapter != null) ? adapter : StorageAdapterMgr.getStorageAdapter(profile);
        try {
            return sourceAdapter.getCustomMetadataStream(value, version, FileType.FILE, annotation);
        } catch (StorageAdapterException e) {
            if (adapter == null) {
                sourceAdapter.close();
            }
            throw new JobException("Could not read custom metadata of " + value + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected String getProfiledMetadataString(AbstractProfileBase profile, Long version) throws JobException {
        StorageAdapter sourceAdapter = StorageAdapterMgr.getStorageAdapter(profile);
        Long cmVersion = (version != null) ? version : this.version;
        try {
            if (annotation != null) {
                // The adapter's string getter reads only the default custom metadata, so a named
                // annotation is read from its stream.
                try (InputStream in = sourceAdapter.getCustomMetadataStream(value, cmVersion, FileType.FILE, annotation)) {
                    return (in == null) ? null : new String(in.readAllBytes());
                }
            }
            return sourceAdapter.getCustomMetadata(value, cmVersion, FileType.FILE);
        } catch (IOException | StorageAdapterException e) {
            throw new JobException("Could not read custom metadata of " + value + ": " + e.getMessage(), e);
        } finally {
            sourceAdapter.close();
        }
    }

    @Override
    public String toString() {
        return super.toString()
            + ((version == null) ? "" : ", version " + version)
            + ((annotation == null) ? "" : ", annotation " + annotation);
    }
}
