/*
 * Gives a managed job one FileMetadata object that collects ingestion settings. Each setter
 * forwards its single value to that object, and the get and has methods read back from it. The
 * field starts as an empty FileMetadata, and setIngestionMetadata swaps null for a fresh one, so
 * the forwarding methods have an object to call on. The constructors pass their arguments straight
 * to ManagedJob.
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.util.List;

/**
 * A managed job that applies ingestion metadata to the objects it writes. A null value leaves the
 * setting unset.
 */
public abstract class ManagedJobWithMetadata<T extends ArcProcessFile> extends ManagedJob {

    /**
     * Protected, so subclasses can read or replace it directly; such a direct assignment skips the
     * null replacement done in setIngestionMetadata.
     */
    protected FileMetadata ingestionMetadata = new FileMetadata();

    public ManagedJobWithMetadata() {
        super();
    }

    /**
     * ManagedJob copies the list's elements into its own list, so later changes to the caller's
     * list do not reach the job.
     */
    public ManagedJobWithMetadata(AbstractProfileBase sourceProfile, AbstractProfileBase targetProfile,
                                  List<T> initialDiscoveryList) throws DatabaseException {
        super(sourceProfile, targetProfile, initialDiscoveryList);
    }

    public ManagedJobWithMetadata(AbstractProfileBase sourceProfile, AbstractProfileBase targetProfile, File listFile) {
        super(sourceProfile, targetProfile, listFile);
    }

    public FileMetadata getIngestionMetadata() {
        return ingestionMetadata;
    }

    public void setIngestionMetadata(FileMetadata ingestionMetadata) {
        // Null starts over with a new FileMetadata instead of storing null; e.g. setShred(true)
        // followed by setIngestionMetadata(null) leaves the job without that shred value, since
        // the object holding it is dropped.
        this.ingestionMetadata = (ingestionMetadata == null) ? new FileMetadata() : ingestionMetadata;
    }

    /**
     * Setting a value here changes whichever FileMetadata object is current, so a later
     * setIngestionMetadata call replaces everything set through these methods.
     */
    public void setShred(Boolean shred) {
        ingestionMetadata.setShred(shred);
    }

    public void setIndex(Boolean index) {
        ingestionMetadata.setSearchIndex(index);
    }

    public void setRetentionHold(Boolean hold) {
        ingestionMetadata.setRetentionHold(hold);
    }

    public void setRetention(Retention retention) {
        ingestionMetadata.setRetention(retention);
    }

    public void setUid(Long uid) {
        ingestionMetadata.setUid(uid);
    }

    public void setGid(Long gid) {
        ingestionMetadata.setGid(gid);
    }

    public void setFilePermissions(Integer fileMode) {
        ingestionMetadata.setFileMode(fileMode);
    }

    public void setDirPermissions(Integer dirMode) {
        ingestionMetadata.setDirMode(dirMode);
    }

    public void setOwner(Owner owner) {
        ingestionMetadata.setOwner(owner);
    }

    public void setCustomMetadata(CustomMetadata customMetadata) {
        ingestionMetadata.setCustomMetadata(customMetadata);
    }

    public CustomMetadata getCustomMetadata() {
        return ingestionMetadata.getCustomMetadata();
    }

    public boolean hasCustomMetadata() {
        return ingestionMetadata.hasCustomMetadata();
    }

    public void setACL(ACLMetadata acl) {
        ingestionMetadata.setACL(acl);
    }

    public ACLMetadata getACL() {
        return ingestionMetadata.getACL();
    }

    public boolean hasACL() {
        return ingestionMetadata.hasACL();
    }
}
