package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterRetryException;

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
        fileStats.setRetries(fileStats.getRetries() + 1);
        LOG.log(Level.FINE, "About to delete: {0}", fileStats.toDetailString());

        String path = fileStats.getSourcePath();
        boolean isDirectory = fileStats.getArcProcssFile().isDirectory();
        int maxRetries = ConfigurationHelper.getIntegerProperty("managedJob.maxRetries", 3);
        try {
            boolean done = false;
            int retries = 0;
            while (retries < maxRetries && !done) {
                ++retries;
                try {
                    adapter.delete(path, isDirectory, job.getOperation(), job.getReason());
                    done = true;
                } catch (StorageAdapterRetryException e) {
                    if (retries >= maxRetries) {
                        throw new JobException(null, "Failed to delete object after " + maxRetries
                                + " retries.  Last retry failed due to: " + e.getMessage(), e);
                    }
                    LOG.log(Level.INFO, String.format("Error deleting %s, sleeping before retrying.  Msg: %s", path, e.getMessage()), e);
                    adapter.close();
                    waitForRetry(e.getRetryTime());
                }
            }
        } catch (StorageAdapterException e) {
            throw new JobException(null, e.getMessage(), e, e.getStatusCode());
        } finally {
            adapter.close();
        }
    }
}
