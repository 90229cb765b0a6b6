/*
 * Sets up the managed job base for a delete run. Both the main pass and the post-processing pass
 * use DeleteFileAction on the source adapter. The base is told to skip file sizes, to leave empty
 * directories out of the main pass, and to post-process directories. doPostProcessing then walks
 * the job database by path depth, from the largest down to 0, deleting each directory and
 * recording success or failure on its row. A list file, when one is set, is parsed into the job
 * database.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterMgr;
import com.lanbefen.clienttools.arcutils.model.ArcDeleteFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.utils.FileListParser;
import com.lanbefen.clienttools.arcutils.utils.database.CachedTableIterator;
import com.lanbefen.clienttools.arcutils.utils.database.DatabaseException;
import com.lanbefen.clienttools.arcutils.utils.database.ManagedJobSchema;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Deletes the listed objects; directories are deleted afterwards, deepest first, once their
 * contents are gone. see: ManagedJobImpl
 */
public class DeleteJobImpl extends ManagedJobImpl {

    public DeleteJobImpl(JobId jobId, DeleteJob deleteJob, ManagedJobSchema jobSchema) throws JobException {
        super(jobId, deleteJob, jobSchema);
    }

    public DeleteJob getDeleteJob() {
        return (DeleteJob) getJobSpec();
    }

    @Override
    protected ManagedJobFileAction getManagedJobFileAction(ManagedJob managedJob, StorageAdapter sourceAdapter, StorageAdapter targetAdapter) {
        // The target adapter is ignored: a delete only acts on the source.
        return new DeleteFileAction((DeleteJob) managedJob, sourceAdapter);
    }

    @Override
    protected ManagedJobFileAction getPostProcessFileAction(ManagedJob managedJob, StorageAdapter sourceAdapter, StorageAdapter targetAdapter) {
        return new DeleteFileAction((DeleteJob) managedJob, sourceAdapter);
    }

    @Override
    public void parseListFile() throws DatabaseException, IOException {
        File importFile = getJob().getListFile();
        // Without a list file nothing is imported here.
        if (importFile != null) {
            FileListParser.parseFile(importFile, getDeleteJob(), db);
        }
    }

    /**
     * Directories count too: each one is a delete of its own.
     */
    @Override
    protected boolean includeInStats(FileStats fileStats) {
        // Returns true for every file and directory, so none is left out of the counts.
        return true;
    }

    @Override
    protected boolean requiresFindFileSize() {
        return false;
    }

    @Override
    protected boolean requiresProcessingOfEmptyDirectories() {
        // Directories are handled in doPostProcessing, not in the main pass.
        return false;
    }

    @Override
    protected boolean requiresPostProcessingOfDirectories() {
        return true;
    }

    /**
     * Deletes the directories waiting for post-processing, one path depth at a time from the
     * deepest, so that each directory is empty when its turn comes.
     */
    @Override
    protected void doPostProcessing() throws JobException {
        // A separate adapter for the source profile, closed in the finally block below.
        StorageAdapter adapter = StorageAdapterMgr.getStorageAdapter(getJob().getSourceProfile(), sourceHttpClient);
        ManagedJobFileAction action = getPostProcessFileAction(getJob(), adapter, null);
        // Set for the length of the loop and cleared in the finally block.
        currentPostProcessAction = action;
        try {
            // With a maximum depth of 2, directories at depth 2 such as a/b/c are deleted before
            // a/b at depth 1, and a/b before a at depth 0. killJob is checked in both loops, so a
            // kill stops after the current directory.
            for (int depth = db.getMaxPathDepth(); depth >= 0 && !killJob; depth--) {
                CachedTableIterator<FileStats> dirs = db.getPostProcessPathDepthFileIterator(depth);
                try {
                    // The iterator returns null once the rows for this depth are used up.
                    for (FileStats dir = dirs.next(); dir != null && !killJob; dir = dirs.next()) {
                        dir.markStartTime();
                        try {
                            action.processFile(dir);
                            completeObject(dir, null);
                        } catch (JobException e) {
                            // A failed directory is recorded on its row and the loop goes on with
                            // the next one.
                            failObject(dir, e, e.getStatusCode(), false, true);
                        }
                    }
                } finally {
                    // Closed even when completeObject or failObject throws.
                    dirs.close();
                }
            }
        } catch (DatabaseException e) {
            // Database errors end post-processing as a JobException carrying the job id.
            throw new JobException(getJobId(), e.getMessage(), e);
        } catch (SQLException e) {
            throw new JobException(getJobId(), e.getMessage(), e);
        } finally {
            currentPostProcessAction = null;
            adapter.close();
        }
    }

    @Override
    protected ArcProcessFile createArcProcessFileForDirectory(ArcProcessFile parent, ArcMoverFile moverFile) {
        ArcDeleteFile ret = new ArcDeleteFile(moverFile);
        // Directory records are linked to the parent's database record id; file records created
        // below get no parent id here.
        ret.setParentDatabaseRecordId(parent.getDatabaseRecordId());
        return ret;
    }

    @Override
    protected ArcProcessFile createArcProcessFileForFile(ArcProcessFile processFile, ArcMoverFile moverFile, ManagedJob job) {
        return new ArcDeleteFile(moverFile);
    }

    /**
     * The operation and reason are checked where they are entered and by the server.
     */
    @Override
    public boolean validateJob() throws JobException {
        return true;
    }

    @Override
    protected boolean treatAsSuccess(Integer statusCode) {
        // No status code is counted as a success.
        return false;
    }

    @Override
    public boolean supportsConflictReports() {
        return false;
    }
}
