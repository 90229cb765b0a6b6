/*
 * Describes a request to read the custom metadata stream of one path, optionally at a given
 * version and with a file type and annotation. It also holds the storage adapter that serves the
 * request. If no adapter is passed in, one is looked up from the profile when the object is built.
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

/**
 * Get Custom Metadata Stream Job, used to get a custom metadata stream.
 */
public class GetCustomMetadataStreamJob extends JobSpec {
    protected AbstractProfileBase profile;
    private String path;
    private FileType fileType;
    private Long     version;
    private StorageAdapter adapter;
    private String annotation = null;    

    public GetCustomMetadataStreamJob(AbstractProfileBase profile, String path, Long version, FileType fileType, StorageAdapter adapter) {
        // Passes a null annotation, which toString then leaves out.
        this(profile, path, version, fileType, adapter, null);
    }
    
    public GetCustomMetadataStreamJob(AbstractProfileBase profile, String path, Long version, FileType fileType, StorageAdapter adapter, String annotation) {
        this.profile = profile;
        this.path = path;
        this.version = version;
        this.fileType = fileType;
        this.annotation = annotation;
        // When no adapter is given, it is fetched from StorageAdapterMgr for the profile at
        // construction, so getAdapter returns either the caller's adapter or that lookup result.
        if (adapter == null) {
            this.adapter = StorageAdapterMgr.getStorageAdapter(profile);
        } else {
            this.adapter = adapter;
        }
    }

    public StorageAdapter getAdapter() {
        return adapter;
    }

    public String getPath() {
        return path;
    }
    
    public Long getVersion() {
        return version;
    }
    
    public String getAnnotation() {
        return annotation;
    }
    
    public FileType getFileType() {
        return fileType;
    }

    /**
     * Replaces the path that getPath returns.
     */
    public void setFleString(String fileString){
        this.path = fileString;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GetCustomMetadataStreamJob");
        sb.append("{profile=").append(profile);
        sb.append(", path='").append(path).append('\'');
        // The annotation is shown only when set; version, file type and adapter never appear in
        // the string.
        if (annotation != null)
        	sb.append(", annotation='").append(annotation).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String toDetailString() {
        // No more detail is given than toString.
        return this.toString();
    }


}
