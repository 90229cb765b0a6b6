package com.lanbefen.clienttools.arcutils.api;

/**
 * Thrown when no saved job has the requested id.
 */
public class JobNotFoundException extends JobException {

    public JobNotFoundException(JobId jobId) {
        super(jobId, "Job " + jobId + " not found");
    }

    public JobNotFoundException(String message) {
        super(message);
    }
}
