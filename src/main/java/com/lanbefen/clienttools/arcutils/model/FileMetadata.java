/*
 * Holds the metadata of one storage entry as a mutable bean, filled through setters or the long
 * constructor and read back through getters. Nearly every attribute is a boxed type that stays
 * null until set, and the has* checks tell a missing value from a set one. fileType starts as
 * UNKNOWN and the two version flags start as false. Beyond plain storage, it masks and formats
 * POSIX modes the way ls prints them, and it looks up custom metadata either unnamed or by
 * annotation name.
 */
package com.lanbefen.clienttools.arcutils.model;

import java.util.Date;
import java.util.Hashtable;

/**
 * System and policy metadata of a file, directory or symlink. Every attribute is nullable, and
 * null means "not set": the has* methods tell whether a value is present.
 */
public class FileMetadata {

    /**
     * The only attribute with a non-null default. A caller that never sets the type gets UNKNOWN,
     * which getFileModeForUnixLsDisplay prints with '-', just like a regular file.
     */
    private FileType fileType = FileType.UNKNOWN;

    private Date creationTime;
    private Date ctime;
    private Date modTime;
    private Date accessTime;
    private Long size;
    private Boolean hidden;

    // POSIX
    private Integer fileMode;
    private Integer dirMode;
    private Long uid;
    private Long gid;

    // object information
    private Long versionNumber;
    /**
     * These two are plain booleans, unlike the other attributes: they are never null, default to
     * false and have no has* check, so "not set" and "false" cannot be told apart.
     */
    private boolean isVersion = false;
    private boolean isVersionList = false;
    private Integer dpl;
    private String hashScheme;
    private String hashValue;
    private Boolean replicated;
    private String restState;
    private String symlinkTarget;

    // policies
    private Boolean shred;
    private Retention retention;
    private Boolean retentionHold;
    private Boolean searchIndex;

    private Owner owner;
    private ACLMetadata acl;
    private CustomMetadata customMetadata;
    private Hashtable<String, CustomMetadata> annotationList;

    public FileMetadata() {
    }

    public FileMetadata(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Arguments are positional and several share a type, so their order matters. replicated comes
     * after searchIndex here, although its field is declared with the object information, and
     * version fills versionNumber. isVersion, isVersionList, restState, symlinkTarget and
     * annotationList are not taken and keep their defaults.
     */
    public FileMetadata(FileType fileType, Date creationTime, Date ctime, Date modTime, Date accessTime,
                        Long size, Boolean hidden, Integer fileMode, Integer dirMode, Long uid, Long gid,
                        Long version, Integer dpl, String hashScheme, String hashValue, Boolean shred,
                        Retention retention, Boolean retentionHold, Boolean searchIndex, Boolean replicated,
                        Owner owner, ACLMetadata acl, CustomMetadata customMetadata) {
        this.fileType = fileType;
        this.creationTime = creationTime;
        this.ctime = ctime;
        this.modTime = modTime;
        this.accessTime = accessTime;
        this.size = size;
        this.hidden = hidden;
        this.fileMode = fileMode;
        this.dirMode = dirMode;
        this.uid = uid;
        this.gid = gid;
        this.versionNumber = version;
        this.dpl = dpl;
        this.hashScheme = hashScheme;
        this.hashValue = hashValue;
        this.shred = shred;
        this.retention = retention;
        this.retentionHold = retentionHold;
        this.searchIndex = searchIndex;
        this.replicated = replicated;
        this.owner = owner;
        this.acl = acl;
        this.customMetadata = customMetadata;
    }

    /**
     * The archive reports modes with the file type bits included (for example 0100644 for a
     * file). Only the permission bits, with setuid, setgid and sticky, are kept.
     */
    public static int covertHCAPToUNIX(int hcapMode, FileType type) {
        // Keeps the low twelve bits. For example 0100644 & 07777 gives 0644, and 0104755 gives
        // 04755 with setuid kept. The result depends only on hcapMode.
        return hcapMode & 07777;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    //
    // times, size
    //

    public Date getCreationTime() {
        // Returns the stored Date itself rather than a copy, so changing the returned object
        // changes this metadata. The other time getters work the same way.
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getCtime() {
        return ctime;
    }

    public void setCtime(Date ctime) {
        this.ctime = ctime;
    }

    public Date getModTime() {
        return modTime;
    }

    public void setModTime(Date modTime) {
        this.modTime = modTime;
    }

    public Date getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(Date accessTime) {
        this.accessTime = accessTime;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Takes a primitive, so this setter always leaves a non-null size and cannot clear it back to
     * null. setHidden and setDpl behave the same way.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public Boolean isHidden() {
        // May be null when unset, and unboxing it straight into a boolean condition then throws
        // NullPointerException. The same holds for isShred, isReplicated, isRetentionHold and
        // isSearchIndex.
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    //
    // POSIX
    //

    public Integer getFileMode() {
        return fileMode;
    }

    public void setFileMode(Integer fileMode) {
        this.fileMode = fileMode;
    }

    public boolean hasFileMode() {
        return fileMode != null;
    }

    public Integer getDirMode() {
        return dirMode;
    }

    public void setDirMode(Integer dirMode) {
        this.dirMode = dirMode;
    }

    public boolean hasDirMode() {
        return dirMode != null;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    /**
     * Throws NumberFormatException for a null or non-numeric value.
     */
    public void setUid(String uid) {
        this.uid = parseId(uid);
    }

    public boolean hasUid() {
        return uid != null;
    }

    public Long getGid() {
        return gid;
    }

    public void setGid(Long gid) {
        this.gid = gid;
    }

    /**
     * Throws NumberFormatException for a null or non-numeric value.
     */
    public void setGid(String gid) {
        this.gid = parseId(gid);
    }

    public boolean hasGid() {
        return gid != null;
    }

    private static Long parseId(String id) {
        if (id == null) {
            throw new NumberFormatException("null id");
        }
        // Surrounding whitespace is trimmed first, so " 1000 " gives 1000. An empty or non-numeric
        // string makes Long.valueOf throw NumberFormatException, the same type thrown for null
        // above, so callers need to catch only that one exception.
        return Long.valueOf(id.trim());
    }

    public String getFileModeForUnixLsDisplay() {
        // Only SYMLINK gets 'l'; FILE, DIRECTORY and UNKNOWN all get '-'. Directories show their
        // own mode through getDirModeForUnixLsDisplay, which always uses 'd'.
        return toLsString(fileType == FileType.SYMLINK ? 'l' : '-', fileMode);
    }

    public String getDirModeForUnixLsDisplay() {
        return toLsString('d', dirMode);
    }

    /**
     * Mode in the form ls prints it, such as "-rw-r--r--". An unset mode gives null.
     */
    private static String toLsString(char typeChar, Integer mode) {
        if (mode == null) {
            return null;
        }
        // Bits above 07777, such as the file-type bits, are never tested, so an unmasked mode
        // gives the same string as a masked one.
        int m = mode;
        StringBuilder sb = new StringBuilder();
        sb.append(typeChar);
        // Entry i of both arrays belongs to the i-th triad: setuid to the owner, setgid to the
        // group and sticky to others.
        char[] special = {'s', 's', 't'};
        int[] specialBits = {04000, 02000, 01000};
        for (int i = 0; i < 3; i++) {
            // shift is 6, 3 and then 0, so 4 << shift tests 0400, 040 and 04 for read, and 2 and 1
            // test write and execute the same way.
            int shift = 6 - 3 * i;
            sb.append((m & (4 << shift)) != 0 ? 'r' : '-');
            sb.append((m & (2 << shift)) != 0 ? 'w' : '-');
            boolean exec = (m & (1 << shift)) != 0;
            // A special bit replaces the execute letter, in lower case when execute is also set
            // and in upper case when it is not. For example 04755 gives "-rwsr-xr-x" and 01644
            // gives "-rw-r--r-T".
            if ((m & specialBits[i]) != 0) {
                sb.append(exec ? special[i] : Character.toUpperCase(special[i]));
            } else {
                sb.append(exec ? 'x' : '-');
            }
        }
        return sb.toString();
    }

    //
    // object information
    //

    public Long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(Long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public boolean hasVersionNumber() {
        return versionNumber != null;
    }

    public boolean isVersion() {
        return isVersion;
    }

    public void setIsVersion(boolean isVersion) {
        this.isVersion = isVersion;
    }

    public boolean isVersionList() {
        return isVersionList;
    }

    public void setIsVersionList(boolean isVersionList) {
        this.isVersionList = isVersionList;
    }

    public Integer getDpl() {
        return dpl;
    }

    public void setDpl(int dpl) {
        this.dpl = dpl;
    }

    public String getHashScheme() {
        return hashScheme;
    }

    public void setHashScheme(String hashScheme) {
        this.hashScheme = hashScheme;
    }

    public String getHashValue() {
        return hashValue;
    }

    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    public Boolean isReplicated() {
        return replicated;
    }

    public void setReplicated(Boolean replicated) {
        this.replicated = replicated;
    }

    /**
     * "created" or "deleted" as reported by a versioning namespace listing.
     */
    public String getRestState() {
        return restState;
    }

    public void setRestState(String restState) {
        this.restState = restState;
    }

    public boolean hasRestState() {
        return restState != null;
    }

    public String getSymlinkTarget() {
        return symlinkTarget;
    }

    public void setSymlinkTarget(String symlinkTarget) {
        this.symlinkTarget = symlinkTarget;
    }

    //
    // policies
    //

    public Boolean isShred() {
        return shred;
    }

    public void setShred(Boolean shred) {
        this.shred = shred;
    }

    public boolean hasShred() {
        return shred != null;
    }

    public Retention getRetention() {
        return retention;
    }

    public void setRetention(Retention retention) {
        this.retention = retention;
    }

    public boolean hasRetention() {
        return retention != null;
    }

    /**
     * False for an unset retention and for any DEFAULT one ("use destination namespace setting").
     */
    public boolean hasNonDefaultRetention() {
        return retention != null && retention.getType() != Retention.Type.DEFAULT;
    }

    public Boolean isRetentionHold() {
        return retentionHold;
    }

    public void setRetentionHold(Boolean retentionHold) {
        this.retentionHold = retentionHold;
    }

    public boolean hasRetentionHold() {
        return retentionHold != null;
    }

    public Boolean isSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(Boolean searchIndex) {
        this.searchIndex = searchIndex;
    }

    public boolean hasSearchIndex() {
        return searchIndex != null;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public boolean hasOwner() {
        return owner != null;
    }

    public ACLMetadata getACL() {
        return acl;
    }

    public void setACL(ACLMetadata acl) {
        this.acl = acl;
    }

    public boolean hasACL() {
        return acl != null;
    }

    //
    // custom metadata
    //

    public CustomMetadata getCustomMetadata() {
        return customMetadata;
    }

    /**
     * A null annotation gives the unnamed custom metadata, any other the named annotation (null
     * if there is none of that name).
     */
    public CustomMetadata getCustomMetadata(String annotation) {
        if (annotation == null) {
            return customMetadata;
        }
        // Hashtable.get throws NullPointerException for a null key, and the null branch above
        // returns before that can happen. A table that was never set gives null instead of
        // throwing.
        return annotationList == null ? null : annotationList.get(annotation);
    }

    public void setCustomMetadata(CustomMetadata customMetadata) {
        this.customMetadata = customMetadata;
    }

    public boolean hasCustomMetadata() {
        return customMetadata != null;
    }

    public Hashtable<String, CustomMetadata> getAnnotationList() {
        return annotationList;
    }

    public void setAnnotationList(Hashtable<String, CustomMetadata> annotationList) {
        // Stores the caller's table itself, so later changes to it show through getCustomMetadata
        // and hasAnnotations. A Hashtable accepts no null keys or values.
        this.annotationList = annotationList;
    }

    public boolean hasAnnotations() {
        // An empty table counts as having no annotations, whereas hasCustomMetadata checks only
        // for null.
        return annotationList != null && !annotationList.isEmpty();
    }

    @Override
    public String toString() {
        // Prints only the annotation names, not their contents, and prints the owner through
        // createStringRepresentation. The hash, hidden flag, access and change times, dpl,
        // replication and isVersionList are not printed.
        return "FileMetadata[type=" + fileType
            + ", size=" + size
            + ", modTime=" + modTime
            + ", creationTime=" + creationTime
            + ", fileMode=" + fileMode
            + ", dirMode=" + dirMode
            + ", uid=" + uid
            + ", gid=" + gid
            + ", version=" + versionNumber
            + (isVersion ? " (version)" : "")
            + ", retention=" + retention
            + ", hold=" + retentionHold
            + ", shred=" + shred
            + ", index=" + searchIndex
            + ", owner=" + (owner == null ? null : owner.createStringRepresentation())
            + ", acl=" + acl
            + ", customMetadata=" + customMetadata
            + ", annotations=" + (annotationList == null ? null : annotationList.keySet())
            + ", symlinkTarget=" + symlinkTarget
            + ", state=" + restState
            + "]";
    }
}
