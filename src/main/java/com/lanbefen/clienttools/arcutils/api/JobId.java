package com.lanbefen.clienttools.arcutils.api;

/**
 * Identifies a saved job; the id is the JOB_ID of its managed_jobs row and names its schema JOB_&lt;id&gt;.
 */
public class JobId {
    private final long id;

    public JobId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof JobId) && ((JobId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
