/*
 * Reverts failed records in a job's files table to their ready life cycle state, one batch per
 * call, so they can be retried. The constructor builds three batch updaters that set status to
 * NONE and move FINDING, PROCESSING or POSTPROCESSING records that are FAILED back to
 * READY_TO_FIND, READY_TO_PROCESS or READY_TO_POSTPROCESS. updateNextBatch drains them strictly in
 * that order and drops each updater once it reports no more rows. Callers loop on updateNextBatch
 * until it returns false, then call close to release whatever updaters remain.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;

/**
 * This class iterates through a job's files table and reverts failed records in a transitional life cycle
 * state to the matching ready state.
 */
public class ResetJobTableIterator {

    /**
     * Each updater field becomes null once its phase is drained or closed, and null is what marks
     * that phase as finished.
     */
    private BatchTableUpdater findUpdater;
    private BatchTableUpdater processUpdater;
    private BatchTableUpdater postProcessUpdater;

    /**
     * dirsIncludedInTotalCnt reaches only the find-phase updater; the other two get false for both
     * trailing flags, and each phase takes its batch size from its own property.
     */
    public ResetJobTableIterator(long jobId, String jobStatusRecordsTableName, boolean dirsIncludedInTotalCnt) throws Exception {

        // Reset any failed files.
        findUpdater = new BatchTableUpdater(
                jobId,
                jobStatusRecordsTableName,
                ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal() + ", "
                        + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.READY_TO_FIND.ordinal(),
                ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.FINDING.ordinal() + " AND " +
                        ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.FAILED.ordinal(),
                HCPMoverProperties.FIND_FILES_BATCH_SIZE.getAsInt(),
                true,
                dirsIncludedInTotalCnt);

        processUpdater = new BatchTableUpdater(
                jobId,
                jobStatusRecordsTableName,
                ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal() + ", "
                        + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.READY_TO_PROCESS.ordinal(),
                ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.PROCESSING.ordinal() + " AND " +
                        ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.FAILED.ordinal(),
                HCPMoverProperties.PROCESS_FILES_BATCH_SIZE.getAsInt(),
                false,
                false);

        postProcessUpdater = new BatchTableUpdater(
                jobId,
                jobStatusRecordsTableName,
                ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal() + ", "
                        + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.READY_TO_POSTPROCESS.ordinal(),
                ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.POSTPROCESSING.ordinal() + " AND " +
                        ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.FAILED.ordinal(),
                HCPMoverProperties.POSTPROCESS_FILES_BATCH_SIZE.getAsInt(),
                false,
                false);
    }

    /**
     * Update the next batch of table records to be ready for a retry.
     * @return true if there are more records to update.
     * @throws Exception if a batch update fails.
     */
    public synchronized boolean updateNextBatch() throws Exception {
        // Only one updater runs per call, and true is returned even when the find phase has just
        // emptied so the caller calls again; with one find batch, call one updates it and nulls
        // the updater, and call two starts the process phase.
        if (findUpdater != null) {
            boolean moreFindFiles = findUpdater.updateNextBatch();
            if (!moreFindFiles) {
                findUpdater = null;
            }
            return true;
        }

        if (processUpdater != null) {
            boolean moreProcessFiles = processUpdater.updateNextBatch();
            if (!moreProcessFiles) {
               processUpdater = null;
            }
            return true;
        }

        if (postProcessUpdater != null) {
            boolean morePostProcessFiles = postProcessUpdater.updateNextBatch();
            if (!morePostProcessFiles) {
                postProcessUpdater = null;
            }
            // Only the last phase's result is passed through, so false is returned once the
            // post-process updater reports no more rows.
            return morePostProcessFiles;
        }

        // Reached when all three updaters are null, for example after close or after a call that
        // has already returned false.
        return false;
    }

    /**
     * Closes each updater still held and nulls it, so later updateNextBatch calls fall through to
     * false.
     */
    public synchronized void close() {
        if (findUpdater != null) {
            findUpdater.close();
            findUpdater = null;
        }

        if (processUpdater != null) {
            processUpdater.close();
            processUpdater = null;
        }

        if (postProcessUpdater != null) {
            postProcessUpdater.close();
            postProcessUpdater = null;
        }
    }
}
