/*
 * Runs a set-metadata managed job: list-file entries are parsed into the job database, each entry
 * becomes an ArcSetMetadataFile, and each is handed to a SetMetadataFileAction built with the
 * source adapter. Before running, validateJob checks that the custom metadata and ACL are
 * well-formed XML. Directories get records linked to their parent's record but are left out of the
 * statistics. No post-processing, file-size lookup or empty-directory processing is requested.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.ArcSetMetadataFile;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.XMLValidator;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sets the job's metadata on every listed object; directories are only listed. see: ManagedJobImpl
 */
public class SetMetadataJobImpl extends ManagedJobImpl {

    public SetMetadataJobImpl(JobId jobId, SetMetadataJob job, ManagedJobSchema jobSchema) throws JobException {
        super(jobId, job, jobSchema);
    }

    public SetMetadataJob getSetMetadataJob() {
        // The cast assumes the job spec is the SetMetadataJob given to the constructor.
        return (SetMetadataJob) getJobSpec();
    }

    @Override
    protected ManagedJobFileAction getManagedJobFileAction(ManagedJob managedJob, StorageAdapter sourceAdapter, StorageAdapter targetAdapter) {
        // Only the source adapter is passed on; the target adapter is not used by this action.
        return new SetMetadataFileAction(this, (SetMetadataJob) managedJob, sourceAdapter);
    }

    @Override
    protected ManagedJobFileAction getPostProcessFileAction(ManagedJob managedJob, StorageAdapter sourceAdapter, StorageAdapter targetAdapter) {
        // Post-processing is not supported here; requiresPostProcessingOfDirectories returns
        // false, and doPostProcessing throws in the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public void parseListFile() throws DatabaseException, IOException {
        File importFile = getJob().getListFile();
        // A job without a list file parses nothing, and the database is left as it is.
        if (importFile != null) {
            FileListParser.parseFile(importFile, getSetMetadataJob(), db);
        }
    }

    @Override
    protected boolean includeInStats(FileStats fileStats) {
        // Directories are listed but not counted, so the statistics cover only the non-directory
        // entries.
        return !fileStats.getArcProcssFile().getSourceArcMoverFile().isDirectory();
    }

    @Override
    protected boolean requiresFindFileSize() {
        return false;
    }

    @Override
    protected boolean requiresProcessingOfEmptyDirectories() {
        return false;
    }

    @Override
    protected boolean requiresPostProcessingOfDirectories() {
        return false;
    }

    @Override
    protected void doPostProcessing() throws JobException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ArcProcessFile createArcProcessFileForDirectory(ArcProcessFile parent, ArcMoverFile moverFile) {
        ArcSetMetadataFile ret = new ArcSetMetadataFile(moverFile);
        // A directory record keeps its parent's database record id, which links entries found by
        // listing to the directory they came from. Files from the list keep parent id 0, the
        // initial-list value.
        ret.setParentDatabaseRecordId(parent.getDatabaseRecordId());
        return ret;
    }

    @Override
    protected ArcProcessFile createArcProcessFileForFile(ArcProcessFile processFile, ArcMoverFile moverFile, ManagedJob job) {
        // The processFile and job arguments are not used; the record is built from the mover file
        // alone.
        return new ArcSetMetadataFile(moverFile);
    }

    /**
     * Custom metadata (when the profile validates it) and the ACL must be well-formed XML, as for a
     * copy job.
     */
    @Override
    public boolean validateJob() throws JobException {
        SetMetadataJob job = getSetMetadataJob();
        // Custom metadata is checked only when the source profile asks for it, but the ACL is
        // always checked.
        if (job.getSourceProfile().isValidateCustomMetadata() && !isValidXml(job.getCustomMetadata())) {
            throw new JobException("Could not set Custom Metadata: Invalid XML.");
        }
        if (!isValidXml(job.getACL())) {
            throw new JobException("Could not set ACL: Invalid XML.");
        }
        return true;
    }

    private boolean isValidXml(StructuredMetadata md) throws JobException {
        // Absent metadata, or metadata in empty-string form, counts as valid.
        if (md == null || md.isEmptyStringForm()) {
            return true;
        }
        // Non-empty metadata with a null value fails, and validateJob turns that into a
        // JobException.
        if (md.getValue() == null) {
            return false;
        }
        // No adapter is given, so for the profiled form the metadata class opens its own adapter
        // for the job's source profile.
        InputStream stream = md.getStream(getJob().getSourceProfile(), null);
        if (stream == null) {
            // A null stream, such as from a source without ACL support, stops validation with an
            // exception instead of passing.
            throw new JobException("Could not read " + md.getValue());
        }
        try {
            return XMLValidator.isValid(stream);
        } finally {
            // The stream is closed whatever the validator returns or throws, and a failure to
            // close does not change the result.
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected boolean treatAsSuccess(Integer statusCode) {
        // No status code is treated as success for this job.
        return false;
    }

    @Override
    public boolean supportsConflictReports() {
        return false;
    }
}
