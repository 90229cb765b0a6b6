/*
 * Adds an optional job id and status code to the usual message and cause. The constructors cover
 * each mix of these, and since there are no setters, both extra fields keep the values given at
 * construction.
 */
package com.lanbefen.clienttools.arcutils.api;

/**
 * Error raised while creating, loading or running a job. The status code, when set, is the HTTP
 * code of the failed operation.
 */
public class JobException extends Exception {
    private JobId jobId;
    /**
     * Boxed so null can mean there is no code; only the five-argument constructor sets it, and
     * every other constructor leaves it null.
     */
    private Integer statusCode;

    public JobException() {
        super();
    }

    public JobException(String message) {
        super(message);
    }

    public JobException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobException(Throwable cause) {
        super(cause);
    }

    /**
     * Message and cause stay null here.
     */
    public JobException(JobId jobId) {
        super();
        this.jobId = jobId;
    }

    public JobException(JobId jobId, String message) {
        super(message);
        this.jobId = jobId;
    }

    public JobException(JobId jobId, String message, Throwable cause) {
        super(message, cause);
        this.jobId = jobId;
    }

    public JobException(JobId jobId, Throwable cause) {
        super(cause);
        this.jobId = jobId;
    }

    public JobException(JobId jobId, String message, Throwable cause, Integer statusCode) {
        super(message, cause);
        this.jobId = jobId;
        this.statusCode = statusCode;
    }

    public JobId getJobId() {
        return jobId;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
