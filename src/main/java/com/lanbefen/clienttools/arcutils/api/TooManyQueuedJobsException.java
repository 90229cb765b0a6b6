/*
 * Reports that a job could not start because the limit on running jobs was reached, and carries
 * that limit in maxJobs. getMessage always puts a fixed explanation built from maxJobs first and
 * then adds any message given to a constructor. The protected constructors leave maxJobs at 0.
 */
package com.lanbefen.clienttools.arcutils.api;

/**
 * Thrown when the maximum number of jobs is already running.
 */

public class TooManyQueuedJobsException extends Exception {
    private int maxJobs;

    protected TooManyQueuedJobsException() {
        super();
    }

    protected TooManyQueuedJobsException(String message) {
        super(message);
    }

    protected TooManyQueuedJobsException(String message, Throwable cause) {
        super(message, cause);
    }

    protected TooManyQueuedJobsException(Throwable cause) {
        super(cause);
    }

    public TooManyQueuedJobsException(final int maxJobs) {
        super();

        this.maxJobs = maxJobs;
    }

    public TooManyQueuedJobsException(final int maxJobs, final String message) {
        super(message);

        this.maxJobs = maxJobs;
    }

    public TooManyQueuedJobsException(final int maxJobs, final String message, final Throwable cause) {
        super(message, cause);

        this.maxJobs = maxJobs;
    }

    public TooManyQueuedJobsException(final int maxJobs, final Throwable cause) {
        super(cause);

        this.maxJobs = maxJobs;
    }

    public int getMaxJobs() {
        return maxJobs;
    }

    public void setMaxJobs(int maxJobs) {
        this.maxJobs = maxJobs;
    }

    @Override
    public String getMessage() {

        StringBuffer sb = new StringBuffer();

        sb.append("There are already ").append(getMaxJobs()).append(" jobs running.");
        sb.append("  One of those must either finish or be cancelled before another can be started.");
        // The base message comes after two spaces and only when present; with only a cause it is
        // the cause's toString. For example, maxJobs 4 and message "x" end the text with "started.
        // x".
        if (super.getMessage() != null) {
            sb.append("  ");
            sb.append(super.getMessage());
        }

        return sb.toString();
    }
}
