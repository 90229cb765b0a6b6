package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;

import java.sql.SQLException;

/**
 * A {@link LifeCycleBasedCachedTableIterator} that fetches records with the given life cycle and no status
 * through the life cycle/status/record id index, and moves fetched records to a new life cycle.
 */
public abstract class ReverseOrderLifeCycleBasedCachedTableIterator<E> extends LifeCycleBasedCachedTableIterator<E> {

    public ReverseOrderLifeCycleBasedCachedTableIterator(String tablename, String selectCols, FileLifeCycle lifeCycleToFetch,
                                                         FileLifeCycle lifeCycleToSet, int batchSize) throws SQLException {
        // updateSql reads updateMethod after super(batchSize) has run. With INDEX_COLS, the update
        // repeats the life cycle/status predicate before RECORD_ID; otherwise it matches on
        // RECORD_ID alone.
        super(batchSize);

        // The Derby property is written as an SQL line comment, so the trailing newline is
        // required. Without it the WHERE clause would be swallowed into the comment.
        selectSql = "SELECT " + selectCols
                + " FROM " + tablename
                + " --DERBY-PROPERTIES index=" + "LIFE_CYCLE_STATUS_RECORD_ID_INDEX" + "\n"
                + " WHERE " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToFetch.ordinal() + " AND "
                + ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal();

        // This is used to identify the records that we already fetched so we can update them as a batch.
        updateSql = "UPDATE " + tablename
                + " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToSet.ordinal()
                + " WHERE " +
                (updateMethod == UpdateMethod.INDEX_COLS
                        ? ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToFetch.ordinal() + " AND "
                        + ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal() + " AND "
                        : "")
                + "RECORD_ID = ?";
    }
}
