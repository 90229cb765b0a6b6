/*
 * Applies the job's ingestion metadata to one existing object. processFile skips directories and
 * decides once whether the policy call is needed. Inside runWithRetries it runs up to three steps:
 * adapter.setMetadata, custom metadata through CopySingleFileAction.handleCustomMetadata, and the
 * ACL through handleACL. A retry runs all steps again from the start.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the job's ingestion metadata to one existing object: policies and owner, then custom
 * metadata, then the ACL. Retries like CopySingleFileAction.
 */
public class SetMetadataFileAction extends ManagedJobFileAction {

    private static final Logger LOG = Logger.getLogger(SetMetadataFileAction.class.getName());

    /**
     * Passed to the CopySingleFileAction helpers.
     */
    private final SetMetadataJobImpl jobImpl;
    private final SetMetadataJob job;
    private final StorageAdapter adapter;

    public SetMetadataFileAction(SetMetadataJobImpl jobImpl, SetMetadataJob job, StorageAdapter adapter) {
        this.jobImpl = jobImpl;
        this.job = job;
        this.adapter = adapter;
    }

    @Override
    public void processFile(FileStats fileStats) throws JobException {
        // Counted even for directories, which return right after.
        fileStats.setRetries(fileStats.getRetries() + 1);
        LOG.log(Level.FINE, "About to set metadata on: {0}", fileStats.toDetailString());

        // directories are only listed; their objects get the metadata
        if (fileStats.getArcProcssFile().isDirectory()) {
            return;
        }
        final String path = fileStats.getSourcePath();
        // The same metadata object is used for every file of the job.
        final FileMetadata md = job.getIngestionMetadata();
        // the same settings the adapter turns into query parameters
        final boolean setPolicies = md.hasNonDefaultRetention() || md.hasShred() || md.hasSearchIndex()
                || Boolean.TRUE.equals(md.isRetentionHold()) || md.hasOwner();
        runWithRetries(adapter, "set metadata", path, new Attempt() {
            public void run() throws StorageAdapterException, JobException {
                // Metadata with only custom metadata or an ACL skips the setMetadata call.
                if (setPolicies) {
                    adapter.setMetadata(path, md);
                }
                // Custom metadata whose string form is empty is not written.
                if (md.hasCustomMetadata() && !md.getCustomMetadata().isEmptyStringForm()) {
                    CopySingleFileAction.handleCustomMetadata(md, path, null, adapter, jobImpl);
                }
                // On a profile without ACL support, the ACL is left unwritten.
                if (adapter.getProfile().supportsACLs() && md.hasACL() && !md.getACL().isEmptyStringForm()) {
                    CopySingleFileAction.handleACL(md.getACL(), path, null, adapter, jobImpl);
                }
            }
        });
    }
}
