/*
 * Wraps one source ArcMoverFile taken by a managed job and adds the bookkeeping for its job
 * database row: its own record id, its parent's record id, and whether it came from the initial
 * list. Path, profile, size, type and version queries are passed through to the wrapped file.
 */
package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

/**
 * A source file taken by a managed job, with the bookkeeping of its JOB_FILES row.
 */
public abstract class ArcProcessFile {

    private ArcMoverFile sourceFile;

    /**
     * 0 until a record id is set.
     */
    private long databaseRecordId = 0;

    /**
     * 0 for files of the initial list.
     */
    private long parentDatabaseRecordId = 0;

    /**
     * Set once by setIsPartOfInitList and never cleared.
     */
    private boolean partOfInitList = false;

    protected ArcProcessFile(ArcMoverFile sourceFile) {
        this.sourceFile = sourceFile;
    }

    public ArcMoverFile getSourceFile() {
        return sourceFile;
    }

    /**
     * Returns the same object as getSourceFile.
     */
    public ArcMoverFile getSourceArcMoverFile() {
        return sourceFile;
    }

    public String getSourcePath() {
        return sourceFile.getPath();
    }

    public AbstractProfileBase getSourceProfile() {
        return sourceFile.getProfile();
    }

    /**
     * The version number when the source is a specific version, otherwise null.
     */
    public Long getSourceVersion() {
        // getVersionString is non-null only when a version number is present. So an entry of a
        // version list counts as a version even when its own metadata is not marked as one.
        if (sourceFile.isVersion() || sourceFile.getVersionString() != null) {
            return sourceFile.getMetadata().getVersionNumber();
        }
        return null;
    }

    public long getSize() {
        // 0 when the size is unknown.
        return sourceFile.getSize();
    }

    /**
     * Number of components of the source path: "/" gives 0, "/a/b" gives 2.
     */
    public int getPathDepth() {
        String separator = getSourceProfile().getPathSeparator();
        String path = getSourcePath();
        // Other separators are turned into '/' first. With separator "\", the path C:\a\b becomes
        // C:/a/b and gives 3. Empty parts from leading, doubled or trailing separators are not
        // counted.
        if (!"/".equals(separator)) {
            path = path.replace(separator, "/");
        }
        int depth = 0;
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                depth++;
            }
        }
        return depth;
    }

    public boolean isDirectory() {
        return sourceFile.isDirectory();
    }

    public boolean isFile() {
        return sourceFile.isFile();
    }

    public boolean isSymlink() {
        return sourceFile.isSymlink();
    }

    public long getDatabaseRecordId() {
        return databaseRecordId;
    }

    public void setDatabaseRecordId(long databaseRecordId) {
        this.databaseRecordId = databaseRecordId;
    }

    public long getParentDatabaseRecordId() {
        return parentDatabaseRecordId;
    }

    public void setParentDatabaseRecordId(long parentDatabaseRecordId) {
        this.parentDatabaseRecordId = parentDatabaseRecordId;
    }

    public boolean isPartOfInitList() {
        return partOfInitList;
    }

    public void setIsPartOfInitList() {
        this.partOfInitList = true;
    }

    @Override
    public String toString() {
        return getSourcePath();
    }
}
