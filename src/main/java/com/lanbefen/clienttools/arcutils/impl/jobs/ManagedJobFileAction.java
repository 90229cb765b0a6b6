package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.config.ConfigurationHelper;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapter;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterException;
import com.lanbefen.clienttools.arcutils.impl.adapter.StorageAdapterRetryException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work done on one file of a managed job. Each processing thread has its own action; cancel() may
 * be called from another thread to cut a pending retry wait short.
 */
public abstract class ManagedJobFileAction {

    private static final Logger LOG = Logger.getLogger(ManagedJobFileAction.class.getName());

    private final Object retryLock = new Object();
    private volatile boolean cancelled = false;

    public abstract void processFile(FileStats fileStats) throws JobException;

    public void cancel() {
        synchronized (retryLock) {
            cancelled = true;
            retryLock.notifyAll();
        }
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Waits up to the given time before a retry; returns early once the action is cancelled.
     */
    protected void waitForRetry(long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        synchronized (retryLock) {
            long remaining = waitMs;
            while (!cancelled && remaining > 0) {
                try {
                    retryLock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                remaining = end - System.currentTimeMillis();
            }
        }
    }

    /** One try of a file operation on the adapter. */
    protected interface Attempt {
        void run() throws StorageAdapterException, JobException;
    }

    /**
     * Runs the attempt up to managedJob.maxRetries times while it asks for a retry, waiting between
     * tries with the adapter closed, as CopySingleFileAction does; the adapter is closed at the end.
     *
     * @param what the operation, as in "Failed to <what> after 3 retries"
     */
    protected void runWithRetries(StorageAdapter adapter, String what, String path, Attempt attempt) throws JobException {
        int maxRetries = ConfigurationHelper.getIntegerProperty("managedJob.maxRetries", 3);
        try {
            boolean done = false;
            int retries = 0;
            while (retries < maxRetries && !done) {
                ++retries;
                try {
                    attempt.run();
                    done = true;
                } catch (StorageAdapterRetryException e) {
                    if (retries >= maxRetries) {
                        throw new JobException(null, "Failed to " + what + " after " + maxRetries
                                + " retries.  Last retry failed due to: " + e.getMessage(), e);
                    }
                    LOG.log(Level.INFO, String.format("Could not %s %s, sleeping before retrying.  Msg: %s", what, path, e.getMessage()), e);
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
