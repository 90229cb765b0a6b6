package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

/**
 * A source file of a copy job with its target. The target profile and path are null when the
 * list is parsed for a job without a target.
 */
public class ArcCopyFile extends ArcProcessFile {

    private AbstractProfileBase targetProfile;
    private String targetPath;
    private FileMetadata ingestionMetadata;

    public ArcCopyFile(ArcMoverFile source, AbstractProfileBase targetProfile, String targetPath) {
        this(source, targetProfile, targetPath, null);
    }

    /**
     * A null ingestion metadata is replaced by an empty one, so getIngestionMetadata is never null.
     */
    public ArcCopyFile(ArcMoverFile source, AbstractProfileBase targetProfile, String targetPath,
                       FileMetadata ingestionMetadata) {
        super(source);
        this.targetProfile = targetProfile;
        this.targetPath = targetPath;
        this.ingestionMetadata = (ingestionMetadata == null) ? new FileMetadata() : ingestionMetadata;
    }

    public AbstractProfileBase getTargetProfile() {
        return targetProfile;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public FileMetadata getIngestionMetadata() {
        return ingestionMetadata;
    }
}
