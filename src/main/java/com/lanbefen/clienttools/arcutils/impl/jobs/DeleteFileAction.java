/*
 * Deletes one listed object or directory on the source adapter, passing the delete job's operation
 * and reason on each try. processFile records the call as a retry on the file's stats, then hands
 * the adapter call to runWithRetries from ManagedJobFileAction. That method repeats the call while
 * the adapter asks for a retry and closes the adapter when it finishes.
 */
package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes one object or (empty) directory with the job's operation and reason, retrying like
 * CopySingleFileAction.
 */
public class DeleteFileAction extends ManagedJobFileAction {

    private static final Logger LOG = Logger.getLogger(DeleteFileAction.class.getName());

    private final DeleteJob job;
    private final StorageAdapter adapter;

    public DeleteFileAction(DeleteJob job, StorageAdapter adapter) {
        this.job = job;
        this.adapter = adapter;
    }

    @Override
    public void processFile(FileStats fileStats) throws JobException {
        // Counted once per processFile call, before any try; the inner tries of runWithRetries are
        // not added here.
        fileStats.setRetries(fileStats.getRetries() + 1);
        LOG.log(Level.FINE, "About to delete: {0}", fileStats.toDetailString());

        final String path = fileStats.getSourcePath();
        // Read once outside the attempt, as a final local, so every retry deletes with the same
        // directory flag.
        final boolean isDirectory = fileStats.getArcProcssFile().isDirectory();
        runWithRetries(adapter, "delete object", path, new Attempt() {
            public void run() throws StorageAdapterException {
                // The operation and reason are read from the job again on each try.
                adapter.delete(path, isDirectory, job.getOperation(), job.getReason());
            }
        });
    }
}
