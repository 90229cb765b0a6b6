/*
 * Immutable record of one saved job's id, name, type and status. Each value is set once in the
 * constructor and only read back through getters, and the object holds no link to the job itself.
 */
package com.lanbefen.clienttools.arcutils.api.jobs;

import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobStatus;

/**
 * One saved job as listed from managed_jobs.
 */
public class ManagedJobSummary {
    private final JobId jobId;
    private final String jobName;
    private final ManagedJob.Type jobType;
    private final JobStatus jobStatus;

    /**
     * No argument is checked, so any field may be null exactly as the caller passed it.
     */
    public ManagedJobSummary(JobId jobId, String jobName, ManagedJob.Type jobType, JobStatus jobStatus) {
        this.jobId = jobId;
        this.jobName = jobName;
        this.jobType = jobType;
        this.jobStatus = jobStatus;
    }

    public JobId getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public ManagedJob.Type getJobType() {
        return jobType;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }
}
