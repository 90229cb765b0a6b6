package com.lanbefen.clienttools.arcutils.impl.jobs;

/**
 * Result of processing one row of a job files table. The ordinal is stored in its STATUS column,
 * so the order must not change.
 */
public enum FileStatus {
    NONE,
    SUCCEEDED,
    FAILED
}
