/*
 * Holds a job's id, status, timing and failure cause. Values come only from the full constructor,
 * since there are no setters; the no-argument constructor leaves every field at its default.
 */
package com.lanbefen.clienttools.arcutils.api;

import java.util.Date;

/**
 * Snapshot of the state common to all jobs.
 */
public class JobStats implements Cloneable {
    private JobId jobId;
    private JobStatus status;
    /**
     * -1 is the default when no estimate is given, as with the no-argument constructor.
     */
    private long estimatedTimeLeftMs = -1;
    private Date startTime;
    private Date endTime;
    private long runTimeMs;
    private Throwable jobException;

    public JobStats() {
    }

    public JobStats(JobId jobId, JobStatus status, long estimatedTimeLeftMs, Date startTime, Date endTime,
                    long runTimeMs, Throwable jobException) {
        this.jobId = jobId;
        this.status = status;
        this.estimatedTimeLeftMs = estimatedTimeLeftMs;
        this.startTime = startTime;
        this.endTime = endTime;
        this.runTimeMs = runTimeMs;
        this.jobException = jobException;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same JobId, Date and Throwable
     * objects as this one.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobStatus getStatus() {
        return status;
    }

    public long getEstimatedTimeLeftMs() {
        return estimatedTimeLeftMs;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getRunTimeMs() {
        return runTimeMs;
    }

    public Throwable getJobException() {
        return jobException;
    }
}
