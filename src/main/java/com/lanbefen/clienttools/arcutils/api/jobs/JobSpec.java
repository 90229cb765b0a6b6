package com.lanbefen.clienttools.arcutils.api.jobs;

/**
 * Abstract base class for job specs.  Derived classes define the
 * info required for a particular client tool job.
 */
public abstract class JobSpec {
    /**
     * Holds no state; subclasses define every field a job needs.
     */
    public JobSpec() {
    }

    /**
     * Get a more detailed description of the job spec than toString()
     * provides
     */
    public abstract String toDetailString();
}
