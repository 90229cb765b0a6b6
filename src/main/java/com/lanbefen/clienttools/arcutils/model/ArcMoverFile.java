package com.lanbefen.clienttools.arcutils.model;

import com.lanbefen.clienttools.arcutils.impl.adapter.HttpGatewayConstants;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.FileUtil;

/**
 * A file, directory or symlink on a profile. The path is the full path in the profile's own
 * (possibly encoded) form. Directories and symlinks are the subclasses ArcMoverDirectory and
 * ArcMoverSymlink; getFileInstance picks the class from the metadata's file type.
 */
public class ArcMoverFile implements Comparable<ArcMoverFile> {

    protected AbstractProfileBase profile;
    protected String path;
    protected FileMetadata metadata;

    /**
     * Null for instances built from a path only; getParent then builds it from the path.
     */
    protected ArcMoverDirectory parent;

    private boolean latestVersion = false;

    protected ArcMoverFile(AbstractProfileBase profile, ArcMoverDirectory parent, String path, FileMetadata metadata) {
        this.profile = profile;
        this.parent = parent;
        this.path = path;
        this.metadata = metadata;
    }

    /**
     * Builds a file from its full path. A null metadata gives type UNKNOWN. DIRECTORY and SYMLINK
     * types give an ArcMoverDirectory or ArcMoverSymlink.
     */
    public static ArcMoverFile getFileInstance(AbstractProfileBase profile, String path, FileMetadata metadata) {
        return createInstance(profile, null, path, metadata);
    }

    /**
     * Builds an entry of a listed directory. In a version list every entry is a version of the
     * listed object, so it keeps the object's path.
     */
    public static ArcMoverFile getFileInstance(AbstractProfileBase profile, ArcMoverDirectory parent, String name,
                                               FileMetadata metadata) {
        String path = parent.isVersionList() ? parent.getPath() : childPath(profile, parent, name);
        return createInstance(profile, parent, path, metadata);
    }

    private static ArcMoverFile createInstance(AbstractProfileBase profile, ArcMoverDirectory parent, String path,
                                               FileMetadata metadata) {
        if (metadata == null) {
            metadata = new FileMetadata();
        }
        ArcMoverFile file;
        if (metadata.getFileType() == FileType.DIRECTORY) {
            file = new ArcMoverDirectory(profile, parent, path, metadata, null);
        } else if (metadata.getFileType() == FileType.SYMLINK) {
            file = new ArcMoverSymlink(profile, parent, path, metadata);
        } else {
            file = new ArcMoverFile(profile, parent, path, metadata);
        }
        return file;
    }

    static String childPath(AbstractProfileBase profile, ArcMoverDirectory parent, String name) {
        return FileUtil.resolvePath(parent.getPath(), name, profile.getPathSeparator());
    }

    /**
     * Index of the last separator of a path, ignoring a trailing one. The local file system
     * accepts '/' as well as its own separator.
     */
    private static int lastSeparator(String path, String separator, int end) {
        String p = path.substring(0, end);
        return Math.max(p.lastIndexOf(separator), p.lastIndexOf('/'));
    }

    private int trimmedEnd() {
        int end = path.length();
        String separator = profile.getPathSeparator();
        while (end > 1 && (path.startsWith(separator, end - 1) || path.charAt(end - 1) == '/')) {
            end--;
        }
        return end;
    }

    public AbstractProfileBase getProfile() {
        return profile;
    }

    public String getPath() {
        return path;
    }

    /**
     * Last component of the path; the root gives its whole path.
     */
    public String getFileName() {
        int end = trimmedEnd();
        int idx = lastSeparator(path, profile.getPathSeparator(), end);
        String name = path.substring(idx + 1, end);
        return name.length() == 0 ? path : name;
    }

    /**
     * Never null. Without a known parent, the parent is made from the path; the root is its own
     * parent.
     */
    public ArcMoverDirectory getParent() {
        if (parent == null) {
            String separator = profile.getPathSeparator();
            int end = trimmedEnd();
            int idx = lastSeparator(path, separator, end);
            String parentPath;
            if (idx < 0) {
                parentPath = path;
            } else if (idx == 0) {
                parentPath = path.substring(0, 1);
            } else {
                parentPath = path.substring(0, idx);
                if (parentPath.endsWith(":")) {
                    // drive root, such as C:\
                    parentPath = path.substring(0, idx + 1);
                }
            }
            parent = new ArcMoverDirectory(profile, null, parentPath, new FileMetadata(FileType.DIRECTORY), null);
        }
        return parent;
    }

    /**
     * The path below basePath, without a leading separator and with '/' as separator. A path not
     * below basePath is returned without its leading separators.
     */
    public String getRelativePath(String basePath) {
        String relative = null;
        if (basePath != null) {
            relative = stripBase(path, basePath);
            if (relative == null) {
                relative = stripBase(path, profile.resolvePath(basePath));
            }
        }
        if (relative == null) {
            relative = path;
        }
        String separator = profile.getPathSeparator();
        while (relative.startsWith(separator) || relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return FileUtil.converWindowsPathToUnix(relative, separator);
    }

    private String stripBase(String fullPath, String basePath) {
        String separator = profile.getPathSeparator();
        String base = basePath;
        while (base.length() > 1 && (base.endsWith(separator) || base.endsWith("/"))) {
            base = base.substring(0, base.length() - 1);
        }
        if (!fullPath.startsWith(base)) {
            return null;
        }
        String rest = fullPath.substring(base.length());
        // the base must end at a component boundary
        if (rest.length() > 0 && !base.endsWith(separator) && !base.endsWith("/")
            && !rest.startsWith(separator) && !rest.startsWith("/")) {
            return null;
        }
        return rest;
    }

    public String getDisplayPath() {
        return profile.decode(path);
    }

    public String getDisplayFileName() {
        return profile.decode(getFileName());
    }

    public String getDisplaySymlinkTarget() {
        String target = metadata.getSymlinkTarget();
        return target == null ? null : profile.decode(target);
    }

    public FileType getFileType() {
        return metadata.getFileType();
    }

    public FileMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(FileMetadata metadata) {
        this.metadata = metadata;
    }

    public void setCustomMetadata(CustomMetadata customMetadata) {
        metadata.setCustomMetadata(customMetadata);
    }

    /**
     * Size from the metadata; 0 when unknown.
     */
    public long getSize() {
        Long size = metadata.getSize();
        return size == null ? 0 : size;
    }

    public void setSize(long size) {
        metadata.setSize(size);
    }

    public boolean isDirectory() {
        return getFileType() == FileType.DIRECTORY;
    }

    public boolean isFile() {
        return getFileType() == FileType.FILE;
    }

    public boolean isSymlink() {
        return getFileType() == FileType.SYMLINK;
    }

    public boolean isVersion() {
        return metadata.isVersion();
    }

    /**
     * The query that addresses this version, such as "?version=12"; null when this is not a
     * version or its number is unknown.
     */
    public String getVersionString() {
        boolean inVersionList = parent != null && parent.isVersionList();
        if ((isVersion() || inVersionList) && metadata.hasVersionNumber()) {
            return "?version=" + metadata.getVersionNumber();
        }
        return null;
    }

    public boolean isDeleted() {
        return HttpGatewayConstants.REST_DELETED.equals(metadata.getRestState());
    }

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

    /**
     * Orders by file name, ignoring case first.
     */
    @Override
    public int compareTo(ArcMoverFile other) {
        int result = getFileName().compareToIgnoreCase(other.getFileName());
        if (result == 0) {
            result = getFileName().compareTo(other.getFileName());
        }
        return result;
    }

    @Override
    public String toString() {
        return path;
    }
}
