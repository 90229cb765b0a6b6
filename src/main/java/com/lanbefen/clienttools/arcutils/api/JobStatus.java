package com.lanbefen.clienttools.arcutils.api;

/**
 * State of a job. The ordinal is stored in managed_jobs.JOB_STATUS, so the order must not change.
 * NEW is a job that has never run.
 */
public enum JobStatus {
    NEW, RUNNING, PAUSED, COMPLETED, FAILED, CANCELLED, PREPARING_FOR_RESTART;

    /**
     * A finished job is run again from the beginning; any other job resumes.
     */
    public boolean isFinished() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }
}
