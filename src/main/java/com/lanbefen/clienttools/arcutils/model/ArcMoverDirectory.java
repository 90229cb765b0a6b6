package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.impl.adapter.BadElementException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.FileSystemProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A directory, or the version list of one object. Its entries are read through the storage
 * adapter it was made with; one made from a path only uses a new adapter for its profile.
 */
public class ArcMoverDirectory extends ArcMoverFile {

    private static final Logger LOG = Logger.getLogger(ArcMoverDirectory.class.getName());

    private StorageAdapter adapter;

    private boolean versionList = false;

    private int fileListBadElementCnt = 0;

    protected ArcMoverDirectory(AbstractProfileBase profile, ArcMoverDirectory parent, String path,
                                FileMetadata metadata, StorageAdapter adapter) {
        super(profile, parent, path, metadata);
        this.adapter = adapter;
    }

    public static ArcMoverDirectory getDirInstance(AbstractProfileBase profile, String path, StorageAdapter adapter) {
        return new ArcMoverDirectory(profile, null, path, new FileMetadata(FileType.DIRECTORY), adapter);
    }

    /**
     * A subdirectory of a listed directory. A null metadata gives bare DIRECTORY metadata.
     */
    public static ArcMoverDirectory getDirInstance(ArcMoverDirectory parent, String name, FileMetadata metadata,
                                                   StorageAdapter adapter) {
        if (metadata == null) {
            metadata = new FileMetadata(FileType.DIRECTORY);
        }
        AbstractProfileBase profile = parent.getProfile();
        return new ArcMoverDirectory(profile, parent, childPath(profile, parent, name), metadata, adapter);
    }

    /**
     * The versions of the object at filePath, listed as the entries of a directory with the
     * object's path. Its parent is the object's directory.
     */
    public static ArcMoverDirectory getFileVersions(AbstractProfileBase profile, String filePath,
                                                    StorageAdapter adapter) {
        FileMetadata metadata = new FileMetadata(FileType.DIRECTORY);
        metadata.setIsVersionList(true);
        ArcMoverDirectory dir = new ArcMoverDirectory(profile, null, filePath, metadata, adapter);
        dir.setVersionList(true);
        return dir;
    }

    private StorageAdapter getAdapter() {
        if (adapter == null) {
            adapter = StorageAdapterMgr.getStorageAdapter(getProfile());
        }
        return adapter;
    }

    public Iterator<ArcMoverFile> getFileListIterator(boolean includeDeleted, boolean supportsVersioning)
        throws StorageAdapterException {
        return getAdapter().getFileListIterator(this, includeDeleted, supportsVersioning);
    }

    /**
     * The first max entries, skipping entries that cannot be represented (counted in
     * getFileListBadElementCnt) and entries that vanished while listing. On a versioning profile
     * deleted entries are included. The returned list may be changed by the caller.
     */
    public List<ArcMoverFile> getFileList(int max) throws StorageAdapterException {
        List<ArcMoverFile> result = new ArrayList<ArcMoverFile>();
        fileListBadElementCnt = 0;
        boolean versioning = getProfile().supportsVersioning();
        StorageAdapter listAdapter = getAdapter();
        try {
            Iterator<ArcMoverFile> iterator = listAdapter.getFileListIterator(this, versioning, versioning);
            while (result.size() < max && iterator.hasNext()) {
                try {
                    ArcMoverFile file = iterator.next();
                    if (file != null) {
                        result.add(file);
                    }
                } catch (BadElementException e) {
                    fileListBadElementCnt++;
                    LOG.log(Level.FINE, "Skipping bad element in listing of " + getPath(), e);
                } catch (NoSuchElementException e) {
                    LOG.log(Level.FINE, "Skipping entry in listing of " + getPath(), e);
                }
            }
        } finally {
            // releases a listing that was not read to its end
            listAdapter.close();
        }
        return result;
    }

    public int getFileListBadElementCnt() {
        return fileListBadElementCnt;
    }

    public boolean isVersionList() {
        return versionList;
    }

    public void setVersionList(boolean versionList) {
        this.versionList = versionList;
    }

    /**
     * Local directories are checked for read permission; other storage is assumed readable.
     */
    public boolean canRead() {
        if (getProfile() instanceof FileSystemProfile) {
            return new File(getProfile().resolvePath(getPath())).canRead();
        }
        return true;
    }

    /**
     * Makes the adapter stop what it is doing as soon as possible.
     */
    public void abortASAP() {
        if (adapter != null) {
            adapter.abortASAP();
        }
    }
}
