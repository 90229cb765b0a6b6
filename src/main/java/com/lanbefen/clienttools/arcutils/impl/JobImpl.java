/*
 * Base of a job's runtime state: its id, spec, status, start and end times and failure cause.
 * Subclasses supply validation, start, stop, cancel and statistics. Status, times and exception
 * are volatile, so any thread reading them sees the latest write without locking. setStatus writes
 * under statusLock, which subclasses can also hold.
 */
package com.lanbefen.clienttools.arcutils.impl;

import com.lanbefen.clienttools.arcutils.api.JobException;
import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobStats;
import com.lanbefen.clienttools.arcutils.api.JobStatus;
import com.lanbefen.clienttools.arcutils.api.jobs.JobSpec;

import java.util.Date;

/**
 * Runtime side of a job: its id, spec and in-memory state. A job that has never run is NEW.
 */
public abstract class JobImpl {

    /**
     * Only writers take this lock; readers of status rely on the field being volatile.
     */
    protected final Object statusLock = new Object();

    private final JobId jobId;
    private final JobSpec jobSpec;
    /**
     * Every new instance starts at NEW; a job read back from the database gets its stored status
     * afterwards through setStatus.
     */
    private volatile JobStatus status = JobStatus.NEW;
    private volatile Date startTime;
    private volatile Date endTime;
    private volatile Throwable jobException;

    public JobImpl(JobId jobId, JobSpec jobSpec) {
        this.jobId = jobId;
        this.jobSpec = jobSpec;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobSpec getJobSpec() {
        return jobSpec;
    }

    public JobStatus getStatus() {
        return status;
    }

    /**
     * Changes the in-memory status only; subclasses may persist it.
     */
    public void setStatus(JobStatus status) throws JobException {
        synchronized (statusLock) {
            this.status = status;
        }
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * -1 means unknown.
     */
    public long getEstimatedTimeLeftMs() {
        // The base class has no way to estimate, so it always answers unknown.
        return -1;
    }

    public Throwable getJobException() {
        return jobException;
    }

    /**
     * This setter always overwrites, but the engine's runner thread calls it only while no
     * exception has been set yet.
     */
    public void setJobException(Throwable jobException) {
        this.jobException = jobException;
    }

    /**
     * Called by the engine once the job is built and its list file parsed; a JobException thrown
     * here makes the engine delete the new job record.
     */
    public abstract boolean validateJob() throws JobException;

    public abstract void start() throws JobException;

    public abstract void stop() throws JobException;

    public abstract void cancel() throws JobException;

    public abstract JobStats getStats();
}
