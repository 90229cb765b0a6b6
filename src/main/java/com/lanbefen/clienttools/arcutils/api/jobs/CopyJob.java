/*
 * Defines a managed job of type COPY between a source and a target profile, built from an initial
 * discovery list or from an arguments file. Before database creation, initFilesForDBCreate goes
 * through the initial discovery list and copies each job-level ingestion setting that is non-null
 * onto every file, overwriting that file's own value. Settings that are null at job level leave
 * the file's value alone. The job also carries an ignoreConflicts flag that is false until set.
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;

import java.io.File;
import java.util.List;

public class CopyJob extends ManagedJobWithMetadata<ArcCopyFile> {
	/**
	 * False by default; it is read through ignoreConflicts() rather than a get-prefixed getter.
	 */
	private boolean ignoreConflicts;
	
    /**
     * @param sourceProfile
     * @param targetProfile
     * @param initialDiscoveryList
     * @throws DatabaseException 
     */
    public CopyJob(AbstractProfileBase sourceProfile, AbstractProfileBase targetProfile,
            List<ArcCopyFile> initialDiscoveryList) throws DatabaseException {
        super(sourceProfile, targetProfile, initialDiscoveryList);
    }

    /**
     * @param sourceProfile
     * @param targetProfile
     * @param argsFile
     */
    public CopyJob(AbstractProfileBase sourceProfile, AbstractProfileBase targetProfile, File argsFile) {
        super(sourceProfile, targetProfile, argsFile);
    }
    
    public CopyJob() {
    	super();
    }

    @Override
    public void initFilesForDBCreate() {
        for (ArcProcessFile processFile : this.getInitialDiscoveryList()) {
            // Every entry must be an ArcCopyFile; any other ArcProcessFile subtype here throws
            // ClassCastException.
            ArcCopyFile file = (ArcCopyFile) processFile;
            // The null checks treat a null job-level value as unset. The flag getters such as
            // isShred are checked against null too, so an explicit false at job level still
            // overrides each file.
            if (null != ingestionMetadata.getUid()) {
                file.getIngestionMetadata().setUid(ingestionMetadata.getUid());
            }
            if (null != ingestionMetadata.getGid()) {
                file.getIngestionMetadata().setGid(ingestionMetadata.getGid());
            }
            if (null != ingestionMetadata.getDirMode()) {
                file.getIngestionMetadata().setDirMode(ingestionMetadata.getDirMode());
            }
            if (null != ingestionMetadata.getFileMode()) {
                file.getIngestionMetadata().setFileMode(ingestionMetadata.getFileMode());
            }
            if (null != ingestionMetadata.getRetention()) {
                file.getIngestionMetadata().setRetention(ingestionMetadata.getRetention());
            }
            if (null != ingestionMetadata.isShred()) {
                file.getIngestionMetadata().setShred(ingestionMetadata.isShred());
            }
            if (null != ingestionMetadata.isSearchIndex()) {
                file.getIngestionMetadata().setSearchIndex(ingestionMetadata.isSearchIndex());
            }
            if (null != ingestionMetadata.isRetentionHold()) {
                file.getIngestionMetadata().setRetentionHold(ingestionMetadata.isRetentionHold());
            }
            if (null != ingestionMetadata.getOwner()) {
                file.getIngestionMetadata().setOwner(ingestionMetadata.getOwner());
            }
            if (null != ingestionMetadata.getACL()) {
                file.getIngestionMetadata().setACL(ingestionMetadata.getACL());
            }
            if (null != ingestionMetadata.getCustomMetadata()) {
                file.getIngestionMetadata().setCustomMetadata(ingestionMetadata.getCustomMetadata());
            }
        }
    }

	/**
	 * Callers use this type to tell a copy job from other managed jobs.
	 */
	@Override
	public ManagedJob.Type getJobType() {
		return ManagedJob.Type.COPY;
	}
    
    /**
     * Whether conflicts at the destination should be ignored
     */
    public boolean ignoreConflicts() {
        return ignoreConflicts;
    }

    public void setIgnoreConflicts(boolean val) {
        this.ignoreConflicts = val;
    }
}
