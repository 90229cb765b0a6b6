package com.lanbefen.clienttools.arcutils.impl.jobs;

import com.lanbefen.clienttools.arcutils.api.JobException;

/**
 * Work done on one file of a managed job. Each processing thread has its own action; cancel() may
 * be called from another thread to cut a pending retry wait short.
 */
public abstract class ManagedJobFileAction {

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
                    return;
                }
                remaining = end - System.currentTimeMillis();
            }
        }
    }
}
