package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

/**
 * A symbolic link. Its target, when known, is the metadata's symlink target.
 */
public class ArcMoverSymlink extends ArcMoverFile {

    /**
     * An entry of a listed directory.
     */
    public ArcMoverSymlink(AbstractProfileBase profile, ArcMoverDirectory parent, String name, FileMetadata metadata,
                           StorageAdapter adapter) {
        super(profile, parent, childPath(profile, parent, name), metadata);
    }

    /**
     * Built from a full path (see getFileInstance).
     */
    ArcMoverSymlink(AbstractProfileBase profile, ArcMoverDirectory parent, String path, FileMetadata metadata) {
        super(profile, parent, path, metadata);
    }

    /**
     * An entry of a listed directory; the target may be null when the listing does not give it.
     */
    public static ArcMoverSymlink getSymlinkInstance(ArcMoverDirectory parent, String name, String target,
                                                     StorageAdapter adapter) {
        FileMetadata metadata = new FileMetadata(FileType.SYMLINK);
        metadata.setSymlinkTarget(target);
        return new ArcMoverSymlink(parent.getProfile(), parent, name, metadata, adapter);
    }

    public String getSymlinkTarget() {
        return getMetadata().getSymlinkTarget();
    }
}
