package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.model.FileType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Applies one UPDATE to the rows of a job files table in batches, each batch in its own
 * transaction, so a large table is changed without holding locks on all of it.
 */
public class BatchTableUpdater {

    private final long jobId;
    private final String selectSql;
    private final String updateSql;
    private final int batchSize;
    private final boolean adjustTotals;
    private final boolean dirsIncludedInTotalCnt;
    private PooledDbConnection conn;

    /**
     * @param setClause              the SET part of the update, without the keyword
     * @param whereClause            selects the rows to update, without the keyword; updated rows
     *                               must no longer match it
     * @param adjustTotals           if true, the updated rows are taken off the job's total count and
     *                               size, because they will be counted again when found again
     * @param dirsIncludedInTotalCnt whether directories are part of the job's total count
     */
    public BatchTableUpdater(long jobId, String tableName, String setClause, String whereClause, int batchSize,
                             boolean adjustTotals, boolean dirsIncludedInTotalCnt) throws SQLException {
        this.jobId = jobId;
        this.batchSize = batchSize;
        this.adjustTotals = adjustTotals;
        this.dirsIncludedInTotalCnt = dirsIncludedInTotalCnt;
        this.selectSql = "SELECT " + ManagedJobFilesTableColumn.RECORD_ID + ", " + ManagedJobFilesTableColumn.RECORD_TYPE + ", "
            + ManagedJobFilesTableColumn.SIZE + " FROM " + tableName + " WHERE " + whereClause;
        this.updateSql = "UPDATE " + tableName + " SET " + setClause + " WHERE " + ManagedJobFilesTableColumn.RECORD_ID
            + " = ? AND " + whereClause;
        this.conn = DbConnectionPool.getDefaultPool().getConnection();
        this.conn.setAutoCommit(false);
    }

    /**
     * Updates the next batch and commits it.
     *
     * @return true if more rows may remain
     */
    public boolean updateNextBatch() throws Exception {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            if (conn == null) {
                throw new IllegalStateException("Updater is closed");
            }
            long start = System.currentTimeMillis();
            Statement selectStmt = conn.createStatement();
            PreparedStatement updateStmt = null;
            try {
                selectStmt.setMaxRows(batchSize);
                List<Long> ids = new ArrayList<Long>();
                long cntToRemove = 0;
                long sizeToRemove = 0;
                ResultSet rs = DBUtils.executeQuery(selectStmt, selectSql);
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                    if (dirsIncludedInTotalCnt || rs.getInt(2) != FileType.DIRECTORY.ordinal()) {
                        ++cntToRemove;
                        sizeToRemove += rs.getLong(3);
                    }
                }
                rs.close();
                if (ids.isEmpty()) {
                    return false;
                }

                updateStmt = conn.prepareStatement(updateSql);
                for (Long id : ids) {
                    updateStmt.setLong(1, id);
                    updateStmt.addBatch();
                }
                updateStmt.executeBatch();

                if (adjustTotals && cntToRemove > 0) {
                    ManagedJobsSchema.getInstance().updateTotalFilesStats(conn, jobId, -cntToRemove, -sizeToRemove);
                }
                conn.commit();
                ManagedJobSchema.DB_PERFORMANCE_LOG.log(Level.FINE, "Updated " + ids.size() + " rows in "
                    + (System.currentTimeMillis() - start) + " ms via: " + updateSql);
                return ids.size() >= batchSize;
            } catch (Exception e) {
                DBUtils.rollback(conn);
                throw e;
            } finally {
                selectStmt.close();
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
        }
    }

    public void close() {
        if (conn != null) {
            DbConnectionPool.getDefaultPool().returnConnection(conn);
            conn = null;
        }
    }
}
