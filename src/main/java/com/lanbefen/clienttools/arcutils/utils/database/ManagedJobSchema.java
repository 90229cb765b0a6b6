/*
 * Keeps one job's file-tracking rows in a database schema of their own, named from the job ID, and
 * moves each file row through life-cycle stages: discovery inserts, ready-to-process marks,
 * processed results, directory completion and resume. Every public database method holds the
 * DatabaseResourceManager.DB_LOCK monitor while it borrows a connection from this schema's pool
 * and returns it in a finally block. The batched writes commit their row changes together with the
 * matching job-wide counters kept by ManagedJobsSchema, and roll back when they fail. Either load
 * or create must run before any method that uses the SQL strings, because those two methods build
 * the strings. Subclasses supply the extra columns, the insert column list, parameter binding and
 * row reading, and nested iterators hand out rows by life cycle.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.config.HCPMoverProperties;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStats;
import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.closeStatement;
import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.executeQuery;
import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.executeUpdate;
import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.getErrorMessage;

/**
 * Database access for a single job's schema.
 */
public abstract class ManagedJobSchema {
    /**
     * Only dropTable writes to this logger, to report tables it failed to drop.
     */
    private final static Logger LOG = Logger.getLogger(ManagedJobSchema.class.getName());

    /**
     * This child logger has its own name, so query timings and the skipped-index warning can be
     * enabled without the general log.
     */
    public final static Logger DB_PERFORMANCE_LOG = Logger.getLogger(ManagedJobSchema.class.getName() + ".dbPerformance");

    public static final String JOB_FILES_TABLE_NAME = "JOB_FILES";

    /**
     * getJobSchemaName joins this prefix with the job ID.
     */
    private static final String JOB_SCHEMA_PREFIX = "JOB_";

    public static final String LIFE_CYCLE_INDEX_NAME = "LIFE_CYCLE_INDEX";

    public static final String LIFE_CYCLE_STATUS_RECORD_ID_INDEX_NAME = "LIFE_CYCLE_STATUS_RECORD_ID_INDEX";

    public static final String LIFE_CYCLE_STATUS_PATH_DEPTH_INDEX_NAME = "LIFE_CYCLE_STATUS_PATH_DEPTH_INDEX";

    /**
     * createFilesTable builds this index on (INCLUDE_IN_INVENTORY, STATUS), the two columns that
     * the export queries in outputResults filter on.
     */
    private static final String INVENTORY_INDEX_NAME = "INVENTORY_INDEX";

    private static final String INITIAL_LIST_INDEX_NAME = "INITIAL_LIST_INDEX";

    private static final String DIR_LISTING_IN_PROGRESS_INDEX_NAME = "DIR_LISTING_INDEX";

    /**
     * These names go to the pooled connection's prepareStatement together with their SQL string,
     * and each name is always used with the same string.
     */
    private static final String INSERT_FILES_TO_DISCOVER_STMT_NAME = "insertToDiscovery";
    private static final String UPDATE_LIFE_CYCLE_STMT_NAME = "updateLifeCycle";
    private static final String MARK_FILES_READY_TO_PROCESS_STMT_NAME = "markFilesReadyToProcess";

    private static final String MARK_FILE_PROCESSED_STMT_NAME = "markFileProcessed";
    private static final String MARK_DIR_PROCESSED_STMT_NAME = "markDirProcessed";
    private static final String MARK_DIR_LISTING_IN_PROGRESS_STMT_NAME = "dirListingInProgress";
    private static final String GET_FILES_IN_DIR_IN_PROGRESS_STMT_NAME = "filesInDirInProgress";

    private static final String INSERT_INTO_TEMP_TABLE_STMT_NAME = "insertIntoTempTable";

    private static final String GET_FILE_IN_TEMP_TABLE_STMT_NAME = "fileInTempTable";

    /**
     * This table holds the paths of children of directories whose listing was still in progress.
     * prepareDirsForResume drops and rebuilds it on every resume.
     */
    private static final String TEMP_DIR_LISTING_TABLE_NAME = "TEMP_DIR_LISTING";

    /**
     * This field is only stored and returned. The dump methods decode paths with the profile
     * passed to them, not with this field.
     */
    private AbstractProfileBase sourceProfile;

    /**
     * These fields stay null until initializeSqlStrings runs from load or create, so any database
     * call made before that fails.
     */
    private String insertFilesToDiscoverySql;
    private String updateLifeCycleSql;
    private String markFilesReadyToProcessSql;
    private String getInitialDiscoveryListSql;
    private String markFileProcessedSql;
    private String prepareFilesForResumeSql;
    private String markDirectoryProcessedSql;
    private String markDirListingInProgressSql;
    private String getDirsInProgressSql;
    private String getFilesInDirInProgressSql;
    private String insertIntoTempTableSql;
    private String getFileInTempTableSql;

    /**
     * The field is protected so that subclasses can use the fully qualified files table name.
     */
    protected String qualifiedFilesTableName;

    private String qualifiedTempTableName;

    private String schemaName;
    private long jobId;

    /**
     * This is the highest record ID handed out so far. New rows get IDs starting at this value
     * plus one, and load restores the value when an existing job is reopened.
     */
    private long lastDbRecordId = 0;

    /**
     * Each job schema has its own pool, built from the schema name. The pool is closed only in
     * finalize.
     */
    private DbConnectionPool connPool;

    /**
     * For job 42 the schema is JOB_42, and the tables are JOB_42.JOB_FILES and
     * JOB_42.TEMP_DIR_LISTING. The constructor creates nothing in the database.
     */
    public ManagedJobSchema(long jobId) {
        this.jobId = jobId;
        this.schemaName = getJobSchemaName(jobId);
        qualifiedFilesTableName = schemaName + "." + JOB_FILES_TABLE_NAME;
        qualifiedTempTableName = schemaName + "." + TEMP_DIR_LISTING_TABLE_NAME;
        connPool = new DbConnectionPool(schemaName);
    }

    public void setSourceProfile(AbstractProfileBase sourceProfile) {
        this.sourceProfile = sourceProfile;
    }

    public AbstractProfileBase getSourceProfile() {
        return sourceProfile;
    }

    public long getLastDbRecordId() {
        return lastDbRecordId;
    }

    /**
     * This method synchronizes on this instance, the same monitor as getNextBlockOfDbRecordIds, so
     * later ID allocation sees the restored counter.
     */
    private synchronized void initLastDbRecordId(long lastDbRecordId) throws DatabaseException {
        this.lastDbRecordId = lastDbRecordId;
    }

    /**
     * load is used for a schema that already exists. It builds the SQL strings and restores the
     * record-ID counter to the caller's value without touching the database, and it wraps any
     * failure in a DatabaseException.
     */
    public void load(long lastDbRecordId) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                initializeSqlStrings();
                initLastDbRecordId(lastDbRecordId);
            } catch (Exception e) {
                throw new DatabaseException("Unexpected error loading database", e);
            }
        }
    }

    /**
     * create builds the SQL strings, then the schema, files table and indexes, then inserts the
     * initial discovery list. It returns the last record ID assigned. A DatabaseException passes
     * through unchanged, and any other exception is wrapped.
     */
    protected long create(PooledDbConnection conn, List<ArcProcessFile> initialDiscoveryList) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                initializeSqlStrings();
                return createSchema(conn, initialDiscoveryList);
            } catch (DatabaseException dbe) {
                throw dbe;
            } catch (Exception e) {
                throw new DatabaseException("Unexpected error creating database schema", e);
            }
        }
    }

    /**
     * The schema must exist before its table is created. The initial list is inserted with
     * isInitialList true, so the job-wide discovered counter is not updated for these rows.
     */
    private long createSchema(PooledDbConnection conn, List<ArcProcessFile> initialDiscoveryList) throws DatabaseException, SQLException {
        Statement stmt = conn.createStatement();
        executeUpdate(stmt, "CREATE SCHEMA " + schemaName);
        createFilesTable(stmt);
        return insertFilesToDiscover(conn, initialDiscoveryList, true);
    }

    private void initializeSqlStrings() {
        // The subclass string is appended directly after the table name, so it must supply both
        // the column list and the VALUES placeholders.
        insertFilesToDiscoverySql = "INSERT INTO " + qualifiedFilesTableName + getInsertFilesToDiscoverSqlCols();

        updateLifeCycleSql =
            "UPDATE " + qualifiedFilesTableName + " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = ?" + " WHERE " +
                ManagedJobFilesTableColumn.RECORD_ID + " = ?";

        // The READY_TO_PROCESS ordinal is written into the SQL as a literal. Life cycles and
        // statuses are stored as enum ordinals throughout, so reordering FileLifeCycle or
        // FileStatus would change the meaning of rows that already exist.
        markFilesReadyToProcessSql =
            "UPDATE " + qualifiedFilesTableName + " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + FileLifeCycle.READY_TO_PROCESS.ordinal() +
                ", "
                + ManagedJobFilesTableColumn.INCLUDE_IN_INVENTORY.toString() + " = 1, " + ManagedJobFilesTableColumn.SIZE.toString() + " = ? WHERE "
                + ManagedJobFilesTableColumn.RECORD_ID + " = ?";

        // Rows are selected by the INITIAL_LIST flag, using whatever value
        // DatabaseResourceManager.boolToDbValue gives for true.
        getInitialDiscoveryListSql = "SELECT * FROM " + qualifiedFilesTableName + " WHERE " + ManagedJobFilesTableColumn.INITIAL_LIST + " = " +
            DatabaseResourceManager.boolToDbValue(true);

        markFileProcessedSql = "UPDATE " + qualifiedFilesTableName + " SET " + ManagedJobFilesTableColumn.STATUS.toString() + " = ?, "
            + ManagedJobFilesTableColumn.RETRIES.toString() + " = ?, " + ManagedJobFilesTableColumn.START_TIME.toString() + " = ?, " + ManagedJobFilesTableColumn.END_TIME
            .toString() + " = ?, " + ManagedJobFilesTableColumn.RUN_TIME_MS.toString() + " = ?, " + ManagedJobFilesTableColumn.EXCEPTION_MSG.toString() + " = ?, " +
            ManagedJobFilesTableColumn.STATUS_CODE.toString() + " = ?  WHERE " + ManagedJobFilesTableColumn.RECORD_ID + " = ?";

        markDirectoryProcessedSql =
            "UPDATE " + qualifiedFilesTableName + " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = ? , " + ManagedJobFilesTableColumn.STATUS.toString() +
                " = ? , " + ManagedJobFilesTableColumn.INCLUDE_IN_INVENTORY.toString() + " = ? , " + ManagedJobFilesTableColumn.EXCEPTION_MSG.toString() + " = ? , " +
                ManagedJobFilesTableColumn.DIR_LISTING_IN_PROGRESS.toString() + " = ?  WHERE " + ManagedJobFilesTableColumn.RECORD_ID + " = ?";

        // Parameter 1 is the target life cycle and parameter 2 is the source. Only rows still at
        // STATUS NONE move back, so rows already marked SUCCEEDED or FAILED keep their life cycle.
        prepareFilesForResumeSql =
            "UPDATE " + qualifiedFilesTableName + " SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = ? WHERE " +
                ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = ? AND " + ManagedJobFilesTableColumn.STATUS + " = " + FileStatus.NONE.ordinal();

        markDirListingInProgressSql =
            "UPDATE " + qualifiedFilesTableName + " SET " + ManagedJobFilesTableColumn.DIR_LISTING_IN_PROGRESS.toString() + " = 1 WHERE " + ManagedJobFilesTableColumn.RECORD_ID +
                " = ?";

        // A directory whose listing failed keeps DIR_LISTING_IN_PROGRESS at 1 but gets STATUS
        // FAILED in markDirProcessed, so this query leaves it out.
        getDirsInProgressSql =
            "SELECT " + ManagedJobFilesTableColumn.RECORD_ID + ", " + ManagedJobFilesTableColumn.SOURCE_PATH + " FROM " + qualifiedFilesTableName + " WHERE " +
                ManagedJobFilesTableColumn.DIR_LISTING_IN_PROGRESS + " = 1 AND " + ManagedJobFilesTableColumn.STATUS + " = " + FileStatus.NONE.ordinal();

        // Children are found by the parent's record ID, not by path prefix.
        getFilesInDirInProgressSql =
            "SELECT " + ManagedJobFilesTableColumn.SOURCE_PATH + " FROM " + qualifiedFilesTableName + " WHERE " + ManagedJobFilesTableColumn.PARENT_RECORD_ID + " = ?";

        insertIntoTempTableSql =
                "INSERT INTO " + qualifiedTempTableName + "( " + DirListingTempTableColumn.PATH + " ) values ( ? )";

        getFileInTempTableSql =
            "SELECT *  FROM " + qualifiedTempTableName + " WHERE " + DirListingTempTableColumn.PATH + " = ?";
    }

    protected void createFilesTable(Statement stmt) throws SQLException {
        // The subclass columns sit between the standard column definitions and the primary key
        // clause.
        String sql = "CREATE TABLE " + qualifiedFilesTableName + " (" + ManagedJobFilesTableColumn.getColumnDefinitions() +
            getExtraFileDataColumns() + ManagedJobFilesTableColumn.getPrimaryKeyString() + ")";
        executeUpdate(stmt, sql);

        String index2Sql =
            "CREATE INDEX " + INVENTORY_INDEX_NAME + " ON " + qualifiedFilesTableName + " (" + ManagedJobFilesTableColumn.INCLUDE_IN_INVENTORY.toString() + ", " +
                ManagedJobFilesTableColumn.STATUS + ")";
        executeUpdate(stmt, index2Sql);

        String index3Sql = "CREATE INDEX " + INITIAL_LIST_INDEX_NAME + " ON " + qualifiedFilesTableName + " (" + ManagedJobFilesTableColumn.INITIAL_LIST.toString() + ")";
        executeUpdate(stmt, index3Sql);

        // When DB_LIFE_CYCLE_USE_SIMPLE_INDEX is false, the single-column LIFE_CYCLE index is not
        // built. The exact SQL is logged instead, and the composite index below is still created.
        boolean useSimpleIndex = HCPMoverProperties.DB_LIFE_CYCLE_USE_SIMPLE_INDEX.getAsBoolean();
        String index4Sql =
            "CREATE INDEX " + LIFE_CYCLE_INDEX_NAME + " ON " + qualifiedFilesTableName + " (" + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + ")";
        if (useSimpleIndex) {
            executeUpdate(stmt, index4Sql);
        } else {
            DB_PERFORMANCE_LOG.log(Level.WARNING, "Per configuration setting " + HCPMoverProperties.DB_LIFE_CYCLE_USE_SIMPLE_INDEX.getKey() +
                ", skipping creation of simple life cycle index.  If you set the parameter to true, you must manually create the index via the following SQL: " + index4Sql);
        }

        // This composite index covers lookups by life cycle and status, with RECORD_ID ordered
        // descending.
        String index5Sql =
            "CREATE INDEX " + LIFE_CYCLE_STATUS_RECORD_ID_INDEX_NAME + " ON " + qualifiedFilesTableName + " (" +
                ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + ", " + ManagedJobFilesTableColumn.STATUS +
                ", " + ManagedJobFilesTableColumn.RECORD_ID + " DESC)";
        executeUpdate(stmt, index5Sql);

        String dirListingIndexSql =
            "CREATE INDEX " + DIR_LISTING_IN_PROGRESS_INDEX_NAME + " ON " +
                qualifiedFilesTableName + " (" + ManagedJobFilesTableColumn.DIR_LISTING_IN_PROGRESS + ", " + ManagedJobFilesTableColumn.STATUS + ")";
        executeUpdate(stmt, dirListingIndexSql);
    }

    /**
     * The tables are dropped first because DROP SCHEMA ... RESTRICT refuses a schema that still
     * holds objects. dropTable only logs its failures, so a table left behind shows up as a
     * failure of the schema drop.
     */
    public void dropSchema() throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            Connection conn = null;
            try {
                conn = connPool.getConnection();

                dropTempTable(conn);
                dropTable(conn, qualifiedFilesTableName);

                Statement stmt = conn.createStatement();
                executeUpdate(stmt, "DROP SCHEMA " + schemaName + " RESTRICT");
                conn.commit();
            } catch (Exception e) {
                throw new DatabaseException(
                    getErrorMessage("An error occurred dropping schema " + schemaName, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * prepareDirsForResume calls this after dropTempTable, so the table always starts empty.
     */
    private void createTempTable(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        String sql = "CREATE TABLE " + qualifiedTempTableName + " (" + DirListingTempTableColumn.getColumnDefinitions() +
            DirListingTempTableColumn.getPrimaryKeyString() + ")";
        executeUpdate(stmt, sql);
    }

    private void dropTempTable(Connection conn) {
        dropTable(conn, qualifiedTempTableName);
    }

    /**
     * dropTable never throws. Errors are logged or ignored, and the statement is closed whatever
     * happens.
     */
    private void dropTable(Connection conn, String tableName) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            executeUpdate(stmt, "DROP TABLE " + tableName);
        } catch (SQLException sqle) {
            if ("42Y55".equalsIgnoreCase(sqle.getSQLState())) {
                // ignore this error if the table does not exist
            } else {
                // Every SQL state other than the one ignored above is logged as a warning rather
                // than raised.
                LOG.log(Level.WARNING, getErrorMessage("Failed to drop table " + tableName, sqle));
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, getErrorMessage("Failed to drop table " + tableName, e));
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    // don't care
                }
            }
        }
    }

    /**
     * Inserts directory files found during directory listing
     * @param dirFiles files found in directory listing
     * @param dir the directory that was listed
     * @param firstBatch if true, then we need to mark the directory has having a listing in progress
     * @throws DatabaseException
     */
    public void insertDirListingBatch(Collection<ArcProcessFile> dirFiles, ArcProcessFile dir, boolean firstBatch) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                // Autocommit is turned off so the in-progress flag and the inserted child rows
                // commit together, or roll back together in the catch block.
                conn.setAutoCommit(false);

                // Only the first batch of a directory sets its listing flag. Later batches only
                // add rows.
                if (firstBatch) {
                    PreparedStatement stmt = conn.prepareStatement(MARK_DIR_LISTING_IN_PROGRESS_STMT_NAME, markDirListingInProgressSql);
                    stmt.clearParameters();
                    stmt.setLong(1, dir.getDatabaseRecordId());
                    stmt.executeUpdate();
                }

                insertFilesToDiscover(conn, dirFiles, false);
                conn.commit();
            } catch (Exception e) {
                rollback(conn);
                throw new DatabaseException(
                    getErrorMessage("An error occurred inserting rows into the database", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * This overload passes isInitialList false, so the job-wide discovered counter is updated.
     */
    public void insertFilesToDiscover(Collection<ArcProcessFile> filesToDiscover) throws DatabaseException {
        insertFilesToDiscover(filesToDiscover, false);
    }

    public void insertFilesToDiscover(Collection<ArcProcessFile> filesToDiscover, boolean isInitialList) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);
                insertFilesToDiscover(conn, filesToDiscover, isInitialList);
                conn.commit();
            } catch (Exception e) {
                rollback(conn);
                throw new DatabaseException(
                    getErrorMessage("An error occurred inserting rows into the database", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * This method runs on the caller's connection and does not commit. The caller's transaction
     * covers the batch and the counter update.
     */
    private long insertFilesToDiscover(PooledDbConnection conn, Collection<ArcProcessFile> filesToDiscover, boolean isInitialList)
        throws DatabaseException, SQLException {
        PreparedStatement preparedStatement = conn.prepareStatement(INSERT_FILES_TO_DISCOVER_STMT_NAME, insertFilesToDiscoverySql);
        // Example: if lastDbRecordId is 100 and three files arrive, the call returns 100 and moves
        // the counter to 103. The loop then gives the rows IDs 101, 102 and 103.
        long recordId = getNextBlockOfDbRecordIds(filesToDiscover.size());
        int maxPathDepth = 0;
        for (ArcProcessFile file : filesToDiscover) {
            int pathDepth = file.getPathDepth();
            maxPathDepth = Math.max(maxPathDepth, pathDepth);
            // The counter is increased before use because the block starts at the old last ID,
            // which is already taken.
            ++recordId;
            setInsertFilesToDiscoverySqlParams(file, preparedStatement, isInitialList, recordId, pathDepth);
            preparedStatement.addBatch();
        }
        preparedStatement.executeBatch();
        // Initial-list inserts skip the job-wide update, as createSchema relies on.
        if (!isInitialList) {
            // The call passes the row count, the last assigned ID and the deepest path depth in
            // the batch, on the same connection so that they commit with the rows.
            ManagedJobsSchema.getInstance().updateDiscoveredObjCnt(conn, jobId, filesToDiscover.size(), recordId, maxPathDepth);
        }
        // For an empty collection, an empty batch runs and the previous last ID is returned
        // unchanged.
        return recordId;
    }

    /**
     * The value comes from the job-wide record that insertFilesToDiscover keeps current, not from
     * a scan of this job's table.
     */
    public int getMaxPathDepth() throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                return getMaxPathDepth(conn);
            } catch (Exception e) {
                throw new DatabaseException(
                    getErrorMessage("An error occurred selecting the max path depth from the database", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    private int getMaxPathDepth(PooledDbConnection conn) throws DatabaseException, SQLException {
        return ManagedJobsSchema.getInstance().getMaxPathDepth(conn, jobId);
    }

    /**
     * The query has no ORDER BY, so rows come back in whatever order the database returns them.
     * Each row is built by the subclass's readArcProcessFile.
     */
    public List<ArcProcessFile> getInitialDiscoveryList() throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            Statement stmt = null;
            try {
                conn = connPool.getConnection();
                stmt = conn.createStatement();
                long start = System.currentTimeMillis();
                ResultSet rs = executeQuery(stmt, getInitialDiscoveryListSql);
                List<ArcProcessFile> initialDiscoveryList = new ArrayList<ArcProcessFile>();
                while (rs.next()) {
                    ArcProcessFile file = readArcProcessFile(rs);
                    initialDiscoveryList.add(file);
                }
                DB_PERFORMANCE_LOG.log(Level.FINE, "Fetched the initial discovery list in " + (System.currentTimeMillis() - start) + " ms ");
                return initialDiscoveryList;
            } catch (Exception e) {
                throw new DatabaseException(
                    getErrorMessage("An error occurred reading the initial discovery list from the database", e), e);
            } finally {
                closeStatement(stmt);
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Only LIFE_CYCLE changes, set to COMPLETE for this one record ID. STATUS and the job-wide
     * counters are left alone.
     */
    public void markFileComplete(ArcProcessFile file) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                PreparedStatement stmt = conn.prepareStatement(UPDATE_LIFE_CYCLE_STMT_NAME, updateLifeCycleSql);
                stmt.clearParameters();
                stmt.setInt(1, FileLifeCycle.COMPLETE.ordinal());
                stmt.setLong(2, file.getDatabaseRecordId());
                stmt.executeUpdate();
            } catch (Exception e) {
                throw new DatabaseException(
                    getErrorMessage("An error occurred updating the life cycle of a file to complete", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * The rows and the job totals are updated in one transaction. Example: files of 100 and 250
     * bytes add 2 to the file count and 350 to the size.
     */
    public void markFilesReadyToProcess(Collection<ArcProcessFile> filesReadyToProcess) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);
                PreparedStatement stmt = conn.prepareStatement(MARK_FILES_READY_TO_PROCESS_STMT_NAME, markFilesReadyToProcessSql);
                long sizeToAdd = 0L;

                for (com.lanbefen.clienttools.arcutils.model.ArcProcessFile file : filesReadyToProcess) {
                    // Each file's size is written to its row, and INCLUDE_IN_INVENTORY is set to 1
                    // in the same update.
                    long fileSize = file.getSourceFile().getSize();
                    sizeToAdd = sizeToAdd + fileSize;
                    stmt.clearParameters();
                    stmt.setLong(1, fileSize);
                    stmt.setLong(2, file.getDatabaseRecordId());
                    stmt.addBatch();
                }
                stmt.executeBatch();
                ManagedJobsSchema.getInstance().updateTotalFilesStats(conn, jobId, filesReadyToProcess.size(), sizeToAdd);
                conn.commit();
            } catch (Exception e) {
                rollback(conn);
                throw new DatabaseException(
                    getErrorMessage("An error occurred marking files ready to process", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * This method writes each file's result and timing to its row, tallies job-wide counters along
     * the way, and applies both in one transaction.
     */
    public void markFilesProcessed(Collection<FileStats> files) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                PreparedStatement stmt = conn.prepareStatement(MARK_FILE_PROCESSED_STMT_NAME, markFileProcessedSql);
                conn.setAutoCommit(false);

                // Example: two successes of 10 and 20 bytes plus one find-time failure of 5 bytes
                // give successCnt 2, successSize 30, failCnt 1, failSize 5, totalCnt 1 and
                // totalSize 5.
                long totalCnt = 0L, totalSize = 0L, successCnt = 0L, successSize = 0L, failCnt = 0L, failSize = 0L, failDirCnt = 0L;

                for (FileStats file : files) {

                    FileStatus status = file.getStatus();
                    switch (status) {
                        case SUCCEEDED:
                            // Rows whose includeInStats is false are still updated in the table
                            // but add nothing to the counters.
                            if (file.includeInStats()) {
                                ++successCnt;
                                successSize += file.getSize();
                            }
                            break;

                        case FAILED:
                            if (file.includeInStats()) {
                                ++failCnt;
                                failSize += file.getSize();
                                // Only failures flagged failedDuringFind also add to the total
                                // counters. Successes never change the totals in this method.
                                if (file.failedDuringFind()) {
                                    ++totalCnt;
                                    totalSize += file.getSize();
                                }
                            }
                            // A failed directory counts toward failDirCnt even when includeInStats
                            // is false.
                            if (file.getArcProcssFile().isDirectory()) {
                                ++failDirCnt;
                            }
                            break;
                        default:
                            // Any status other than SUCCEEDED or FAILED throws. The catch block
                            // below then rolls back, so no row in the batch changes.
                            throw new RuntimeException("Unsupported file status: " + status);
                    }

                    // The parameter positions follow the order of the SET clause in
                    // markFileProcessedSql, with the record ID last for the WHERE clause.
                    stmt.clearParameters();
                    stmt.setInt(1, file.getStatus().ordinal());
                    stmt.setInt(2, file.getRetries());
                    Date startTime = file.getStartTime();
                    // A missing start or end time is stored as SQL NULL rather than 0.
                    if (startTime != null) {
                        stmt.setLong(3, startTime.getTime());
                    } else {
                        stmt.setNull(3, Types.BIGINT);
                    }
                    Date endTime = file.getEndTime();
                    if (endTime != null) {
                        stmt.setLong(4, endTime.getTime());
                    } else {
                        stmt.setNull(4, Types.BIGINT);
                    }
                    stmt.setLong(5, file.getRunTimeMs());

                    Exception ex = file.getException();
                    if (ex == null) {
                        stmt.setNull(6, Types.VARCHAR);
                    } else {
                        stmt.setString(6, file.getException().getMessage());
                    }

                    Integer statusCode = file.getStatusCode();
                    if (statusCode == null) {
                        stmt.setNull(7, Types.INTEGER);
                    } else {
                        stmt.setInt(7, file.getStatusCode());
                    }

                    stmt.setLong(8, file.getDatabaseRecordId());
                    stmt.addBatch();
                }

                stmt.executeBatch();
                // The counters reach the job-wide record on the same connection, so they commit or
                // roll back with the rows.
                ManagedJobsSchema.getInstance().updateProcessedFilesStats(conn, jobId, totalCnt, totalSize, successCnt, successSize, failCnt, failSize, failDirCnt);
                conn.commit();
            } catch (Exception e) {
                rollback(conn);
                throw new DatabaseException(
                    getErrorMessage("An error occurred updating file stats on table " + qualifiedFilesTableName, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * This method inserts any children found, sets the directory's own life cycle, status,
     * inventory flag and error, and adjusts job-wide directory counters, all in one transaction.
     */
    public void markDirProcessed(ArcProcessFile dir, Collection<ArcProcessFile> dirFiles, Exception dirFailureException, boolean processingRequired, boolean postProcessingRequired)
        throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);

                // An empty child list is skipped, so no ID block is taken and no zero-count
                // discovered update is made.
                if (!dirFiles.isEmpty()) {
                    insertFilesToDiscover(conn, dirFiles, false);
                }

                FileLifeCycle lifeCycle;
                FileStatus status;
                int dirListingInProgress;
                // A failure outranks both flags. After that, processingRequired is checked before
                // postProcessingRequired, and a directory needing neither is marked COMPLETE and
                // SUCCEEDED.
                if (dirFailureException != null) {
                    lifeCycle = FileLifeCycle.FINDING;
                    status = FileStatus.FAILED;
                    // The listing flag stays at 1 for a failed directory, but its FAILED status
                    // keeps it out of getDirsInProgressSql on resume.
                    dirListingInProgress = 1;
                } else if (processingRequired) {
                    lifeCycle = FileLifeCycle.READY_TO_PROCESS;
                    status = FileStatus.NONE;
                    dirListingInProgress = 0;
                } else if (postProcessingRequired) {
                    lifeCycle = FileLifeCycle.READY_TO_POSTPROCESS;
                    status = FileStatus.NONE;
                    dirListingInProgress = 0;
                } else {
                    lifeCycle = FileLifeCycle.COMPLETE;
                    status = FileStatus.SUCCEEDED;
                    dirListingInProgress = 0;
                }

                // The inventory flag depends only on postProcessingRequired, whether or not the
                // listing failed.
                int includeInInventory = (postProcessingRequired) ? 1 : 0;

                PreparedStatement stmt = conn.prepareStatement(MARK_DIR_PROCESSED_STMT_NAME, markDirectoryProcessedSql);
                stmt.clearParameters();
                stmt.setInt(1, lifeCycle.ordinal());
                stmt.setInt(2, status.ordinal());
                stmt.setInt(3, includeInInventory);
                if (dirFailureException == null) {
                    stmt.setNull(4, Types.VARCHAR);
                } else {
                    stmt.setString(4, dirFailureException.getMessage());
                }
                stmt.setInt(5, dirListingInProgress);
                stmt.setLong(6, dir.getDatabaseRecordId());
                stmt.executeUpdate();

                // Example: a failed listing with postProcessingRequired adds 1 to the total, fail
                // and failed-directory counts. A failure without post-processing adds only to the
                // failed-directory count.
                int totalCntToAdd = (postProcessingRequired) ? 1 : 0;
                int failCntToAdd = (postProcessingRequired && (dirFailureException != null)) ? 1 : 0;

                int failDirCntToAdd = (dirFailureException != null) ? 1 : 0;

                // When all three increments are zero, the job-wide update is skipped.
                if ((totalCntToAdd + failCntToAdd + failDirCntToAdd) > 0) {
                    ManagedJobsSchema.getInstance().updateDirStats(conn, jobId, totalCntToAdd, failCntToAdd, failDirCntToAdd);
                }
                conn.commit();
            } catch (Exception e) {
                rollback(conn);
                throw new DatabaseException(
                    getErrorMessage("An error occurred marking directory processing complete in " + qualifiedFilesTableName, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Rows left mid-stage by an interrupted run are moved back to their ready stage, in the order
     * FINDING, PROCESSING, POSTPROCESSING. Then the directory state is rebuilt, and the paths of
     * directories whose listing was unfinished are returned.
     */
    public Set<String> prepareFilesForResume() throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                // This one unnamed statement is reused for all three resets, with only the two
                // life-cycle parameters changing.
                PreparedStatement stmt = conn.prepareStatement(prepareFilesForResumeSql);

                long startTime = System.currentTimeMillis();
                stmt.setInt(1, FileLifeCycle.READY_TO_FIND.ordinal());
                stmt.setInt(2, FileLifeCycle.FINDING.ordinal());
                int cnt = stmt.executeUpdate();
                long now = System.currentTimeMillis();
                DB_PERFORMANCE_LOG
                    .log(Level.FINE, "Updated " + cnt + " rows with life cycle FINDING to life cycle READY_TO_FIND in " + (now - startTime) + " ms");

                startTime = now;
                stmt.setInt(1, FileLifeCycle.READY_TO_PROCESS.ordinal());
                stmt.setInt(2, FileLifeCycle.PROCESSING.ordinal());
                cnt = stmt.executeUpdate();
                now = System.currentTimeMillis();
                DB_PERFORMANCE_LOG.log(Level.FINE,
                    "Updated " + cnt + " rows with life cycle PROCESSING to life cycle READY_TO_PROCESS in " + (now - startTime) + " ms");

                startTime = now;
                stmt.setInt(1, FileLifeCycle.READY_TO_POSTPROCESS.ordinal());
                stmt.setInt(2, FileLifeCycle.POSTPROCESSING.ordinal());
                cnt = stmt.executeUpdate();
                now = System.currentTimeMillis();
                DB_PERFORMANCE_LOG.log(Level.FINE,
                    "Updated " + cnt + " rows with life cycle POSTPROCESSING to life cycle READY_TO_POSTPROCESS in" + (now - startTime) + " ms");

                // The directory step also commits. Its returned set is the caller's list of
                // directories to list again.
                return prepareDirsForResume(conn);
            } catch (Exception e) {
                rollback(conn);
                throw new DatabaseException(
                    getErrorMessage("An error occurred preparing files for resume", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * The temp table is dropped and recreated, and that change is committed before it is filled,
     * so rows from an earlier resume never remain.
     */
    private Set<String> prepareDirsForResume(PooledDbConnection conn) throws SQLException {
        conn.setAutoCommit(false);
        long startTime = System.currentTimeMillis();
        dropTempTable(conn);
        createTempTable(conn);
        conn.commit();

        Set<String> dirsInProgress = new HashSet<String>();
        Statement stmt = conn.createStatement();
        try {
            // For each unfinished directory, its path goes into the returned set and its
            // already-inserted children are copied into the temp table.
            ResultSet rs = executeQuery(stmt, getDirsInProgressSql);
            while (rs.next()) {
                String dirPath = rs.getString(ManagedJobFilesTableColumn.SOURCE_PATH.toString());
                dirsInProgress.add(dirPath);
                long dirRecordId = rs.getLong(ManagedJobFilesTableColumn.RECORD_ID.toString());
                getFilesInDirInProgress(conn, dirRecordId);
            }
        } finally {
            closeStatement(stmt);
        }
        long now = System.currentTimeMillis();
        DB_PERFORMANCE_LOG.log(Level.FINE, String.format("It took %d ms to prepare directories in progress for resume", now - startTime));
        return dirsInProgress;
    }

    /**
     * Children are collected into a set and flushed every PREPROCESS_FILES_BATCH_SIZE paths.
     * Example: with a size of 1000 and 2500 children, the inserts hold 1000, 1000 and then 500
     * paths from the final flush.
     */
    private void getFilesInDirInProgress(PooledDbConnection conn, long dirRecordId)
        throws SQLException {
        PreparedStatement filesInDirStmt = conn.prepareStatement(GET_FILES_IN_DIR_IN_PROGRESS_STMT_NAME, getFilesInDirInProgressSql);
        filesInDirStmt.clearParameters();
        filesInDirStmt.setLong(1, dirRecordId);
        Set<String> paths = new HashSet<String>();
        ResultSet rs = filesInDirStmt.executeQuery();
        while (rs.next()) {
            String path = rs.getString(ManagedJobFilesTableColumn.SOURCE_PATH.toString());
            paths.add(path);
            // The batch size property is read again on every row.
            if (paths.size() >= HCPMoverProperties.PREPROCESS_FILES_BATCH_SIZE.getAsInt()) {
                insertIntoTempTable(conn, paths);
                paths.clear();
            }
        }
        if (paths.size() > 0) {
            insertIntoTempTable(conn, paths);
        }
        rs.close();
    }

    /**
     * Each batch is committed as soon as it runs, so earlier batches stay in the temp table even
     * if a later one fails.
     */
    private void insertIntoTempTable(PooledDbConnection conn, Set<String> paths) throws SQLException {
        PreparedStatement insertStmt = conn.prepareStatement(INSERT_INTO_TEMP_TABLE_STMT_NAME, insertIntoTempTableSql);
        for (String path : paths) {
            insertStmt.clearParameters();
            insertStmt.setString(1, path);
            insertStmt.addBatch();
        }
        insertStmt.executeBatch();
        conn.commit();
    }

    /**
     * This check only reads the temp table, so it reflects the children of unfinished directories
     * as of the last prepareFilesForResume call. It returns true when any row matches the exact
     * path.
     */
    public boolean isFileAlreadyDiscovered(String path) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                PreparedStatement stmt = conn.prepareStatement(GET_FILE_IN_TEMP_TABLE_STMT_NAME, getFileInTempTableSql);
                stmt.clearParameters();
                stmt.setString(1, path);
                ResultSet rs = stmt.executeQuery();
                boolean ret = rs.next();
                rs.close();
                return ret;
            } catch (Exception e) {
                throw new DatabaseException(
                    getErrorMessage("An error occurred selecting from temp table", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Under JDBC, getLong returns 0 for SQL NULL, so a missing time becomes a Date at 0. The
     * exception is always set, even when its message is null.
     */
    protected FileStats readFileStats(ResultSet rs) throws SQLException {
        ArcProcessFile processFile = readArcProcessFile(rs);

        int retries = rs.getInt(ManagedJobFilesTableColumn.RETRIES.toString());
        long startTime = rs.getLong(ManagedJobFilesTableColumn.START_TIME.toString());
        long endTime = rs.getLong(ManagedJobFilesTableColumn.END_TIME.toString());
        long runTimeMs = rs.getLong(ManagedJobFilesTableColumn.RUN_TIME_MS.toString());
        String errMsg = rs.getString(ManagedJobFilesTableColumn.EXCEPTION_MSG.toString());

        FileStats stats = new FileStats(processFile);
        stats.setRetries(retries);
        stats.setStartTime(new Date(startTime));
        stats.setEndTime(new Date(endTime));
        stats.setRunTimeMs(runTimeMs);
        stats.setException(new Exception(errMsg));

        return stats;
    }

    /**
     * These job-wide calls go straight to ManagedJobsSchema without taking DB_LOCK here.
     */
    public void resetJobStats() throws DatabaseException {
        ManagedJobsSchema.getInstance().resetJobStats(jobId);
    }

    /**
     * The iterator is created while DB_LOCK is held, and it receives this job's ID and files
     * table.
     */
    public ResetJobTableIterator getResetJobTableIterator(boolean dirsIncludedInTotalCnt) throws Exception {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            return new ResetJobTableIterator(jobId, qualifiedFilesTableName, dirsIncludedInTotalCnt);
        }
    }

    public void updateFindFilesStatus(boolean isComplete) throws DatabaseException {
        ManagedJobsSchema.getInstance().updateFindFilesStatus(jobId, isComplete);
    }

    public void updateRunStats(long startTime, long endTime, long runTimeMs) throws DatabaseException {
        ManagedJobsSchema.getInstance().updateRunStats(jobId, startTime, endTime, runTimeMs);
    }

    /**
     * This iterator is built with the READY_TO_FIND and FINDING life cycles and the
     * FIND_FILES_BATCH_SIZE batch size. Each row becomes a file through the subclass's
     * readArcProcessFile.
     */
    class FindFileIterator<ArcProcessFile> extends LifeCycleBasedCachedTableIterator<ArcProcessFile> {

        private FindFileIterator() throws SQLException {
            super(qualifiedFilesTableName, "*", FileLifeCycle.READY_TO_FIND, FileLifeCycle.FINDING, HCPMoverProperties.FIND_FILES_BATCH_SIZE.getAsInt());
        }

        @Override
        protected ArcProcessFile readRow(ResultSet rs) throws SQLException {
            return (ArcProcessFile) readArcProcessFile(rs);
        }

        @Override
        protected long getDatabaseRecordId(ArcProcessFile file) {
            // The cast to the model class is what provides the record ID for each item.
            return ((com.lanbefen.clienttools.arcutils.model.ArcProcessFile) file).getDatabaseRecordId();
        }
    }

    public FindFileIterator<ArcProcessFile> getFindFileIterator() throws SQLException {
        return new FindFileIterator<ArcProcessFile>();
    }

    /**
     * This iterator uses READY_TO_PROCESS and PROCESSING with PROCESS_FILES_BATCH_SIZE. Rows come
     * back as FileStats through readFileStats.
     */
    class ProcessFileIterator<FileStats> extends LifeCycleBasedCachedTableIterator<FileStats> {

        private ProcessFileIterator() throws SQLException {
            super(qualifiedFilesTableName, "*", FileLifeCycle.READY_TO_PROCESS, FileLifeCycle.PROCESSING, HCPMoverProperties.PROCESS_FILES_BATCH_SIZE.getAsInt());
        }

        @Override
        protected FileStats readRow(ResultSet rs) throws SQLException {
            return (FileStats) readFileStats(rs);
        }

        @Override
        protected long getDatabaseRecordId(FileStats file) {
            return ((com.lanbefen.clienttools.arcutils.impl.jobs.FileStats) file).getDatabaseRecordId();
        }
    }

    public CachedTableIterator<FileStats> getProcessFileIterator() throws SQLException {
        return new ProcessFileIterator<FileStats>();
    }

    /**
     * This iterator uses the post-processing life cycles and batch size on a reverse-order base
     * iterator, and reads rows as FileStats.
     */
    class PostProcessReverseOrderFileIterator<FileStats> extends ReverseOrderLifeCycleBasedCachedTableIterator<FileStats> {

        private PostProcessReverseOrderFileIterator() throws SQLException {
            super(qualifiedFilesTableName, "*", FileLifeCycle.READY_TO_POSTPROCESS, FileLifeCycle.POSTPROCESSING, HCPMoverProperties.POSTPROCESS_FILES_BATCH_SIZE.getAsInt());
        }

        @Override
        protected FileStats readRow(ResultSet rs) throws SQLException {
            return (FileStats) readFileStats(rs);
        }

        @Override
        protected long getDatabaseRecordId(FileStats file) {
            return ((com.lanbefen.clienttools.arcutils.impl.jobs.FileStats) file).getDatabaseRecordId();
        }
    }

    public CachedTableIterator<FileStats> getPostProcessReverseOrderFileIterator() throws SQLException {
        return new PostProcessReverseOrderFileIterator<FileStats>();
    }

    /**
     * This iterator is like the reverse-order one, but the base iterator also receives the path
     * depth given to getPostProcessPathDepthFileIterator.
     */
    class PostProcessPathDepthFileIterator<FileStats> extends PathDepthLifeCycleBasedCachedTableIterator<FileStats> {

        private PostProcessPathDepthFileIterator(int pathDepth) throws SQLException {
            super(qualifiedFilesTableName, "*", FileLifeCycle.READY_TO_POSTPROCESS, FileLifeCycle.POSTPROCESSING, HCPMoverProperties.POSTPROCESS_FILES_BATCH_SIZE.getAsInt(), pathDepth);
        }

        @Override
        protected FileStats readRow(ResultSet rs) throws SQLException {
            return (FileStats) readFileStats(rs);
        }

        @Override
        protected long getDatabaseRecordId(FileStats file) {
            return ((com.lanbefen.clienttools.arcutils.impl.jobs.FileStats) file).getDatabaseRecordId();
        }
    }

    public CachedTableIterator<FileStats> getPostProcessPathDepthFileIterator(int pathDepth) throws SQLException {
        return new PostProcessPathDepthFileIterator<FileStats>(pathDepth);
    }

    /**
     * This method exports every inventory row, with no status or status-code filter and no error
     * messages.
     */
    public void dumpTotalList(File dumpFile, AbstractProfileBase sourceProfile) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                outputResults(false, null, null, dumpFile, sourceProfile);
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }

    /**
     * Only failed inventory rows are exported, and each line carries the stored error message.
     */
    public void dumpFailedList(File dumpFile, AbstractProfileBase sourceProfile) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                outputResults(true, null, FileStatus.FAILED, dumpFile, sourceProfile);
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }

    public void dumpSuccessList(File dumpFile, AbstractProfileBase sourceProfile) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                outputResults(false, null, FileStatus.SUCCEEDED, dumpFile, sourceProfile);
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }

    /**
     * Only inventory rows whose STATUS_CODE is 409 are exported, whatever their status.
     */
    public void dumpConflictsList(File dumpFile, AbstractProfileBase sourceProfile) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                outputResults(false, 409, null, dumpFile, sourceProfile);
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }

    /**
     * The query always requires INCLUDE_IN_INVENTORY = 1 and adds a status filter or status-code
     * filter only when the argument is non-null. Each match becomes one line in outFile.
     */
    private void outputResults(boolean includeErrMsg, Integer includeOnlyRowsWithStatusCode, FileStatus status, File outFile, AbstractProfileBase sourceProfile)
        throws IOException, SQLException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            // The file is opened before the connection is borrowed. An error opening it therefore
            // leaves the pool untouched, and the finally block closes the writer on every later
            // path.
            FileWriter fstream = new FileWriter(outFile);
            BufferedWriter out = new BufferedWriter(fstream);
            Statement stmt = null;
            try {
                conn = connPool.getConnection();
                String sql = "SELECT " + ManagedJobFilesTableColumn.SOURCE_PATH.toString() + ((includeErrMsg) ? (", " + ManagedJobFilesTableColumn.EXCEPTION_MSG
                    .toString()) : "") +
                    " FROM " + qualifiedFilesTableName + " WHERE " + ManagedJobFilesTableColumn.INCLUDE_IN_INVENTORY.toString() + " = 1";
                if (status != null) {
                    sql += " AND " + ManagedJobFilesTableColumn.STATUS.toString() + " = " + status.ordinal();
                }
                if (includeOnlyRowsWithStatusCode != null) {
                    sql += " AND " + ManagedJobFilesTableColumn.STATUS_CODE.toString() + " = " + includeOnlyRowsWithStatusCode;
                }

                stmt = conn.createStatement();
                long startTime = System.currentTimeMillis();
                DB_PERFORMANCE_LOG.log(Level.FINE, "Executing export results query: " + sql);
                ResultSet rs = stmt.executeQuery(sql);
                DB_PERFORMANCE_LOG.log(Level.FINE, "Executed export results query in " + (System.currentTimeMillis() - startTime) + " ms");

                long cnt = 0L;

                while (rs.next()) {
                    // Paths are decoded with the profile passed in before they are written.
                    out.write(sourceProfile.decode(rs.getString(ManagedJobFilesTableColumn.SOURCE_PATH.toString())));
                    if (includeErrMsg) {
                        // The message is appended after a bare comma with no quoting, and a null
                        // message is written as the text "null".
                        out.write("," + rs.getString(ManagedJobFilesTableColumn.EXCEPTION_MSG.toString()));
                    }
                    out.newLine();
                    ++cnt;
                }
                DB_PERFORMANCE_LOG.log(Level.FINE, "Exported " + cnt + " files in " + (System.currentTimeMillis() - startTime) + " ms");
            } finally {
                closeStatement(stmt);
                connPool.returnConnection(conn);
                out.close();
            }
        }
    }

    /**
     * The returned text is placed directly between the standard column definitions and the primary
     * key clause in CREATE TABLE.
     */
    protected abstract String getExtraFileDataColumns();

    protected abstract String getInsertFilesToDiscoverSqlCols();

    /**
     * Binding must match the placeholders from getInsertFilesToDiscoverSqlCols and use the record
     * ID and path depth computed in insertFilesToDiscover.
     */
    protected abstract void setInsertFilesToDiscoverySqlParams(ArcProcessFile file, PreparedStatement preparedStatement, boolean isInitialList, long recordId,
                                                               int pathDepth) throws SQLException;

    protected abstract ArcProcessFile readArcProcessFile(ResultSet rs) throws SQLException;

    /**
     * Rollback errors are swallowed. That includes the exception raised when conn is still null
     * because getConnection failed.
     */
    private void rollback(Connection conn) {
        try {
            conn.rollback();
        } catch (Exception e) {
            // we don't care
        }
    }

    /**
     * Example: job ID 7 gives schema JOB_7.
     */
    public static String getJobSchemaName(long jobId) {
        return JOB_SCHEMA_PREFIX + jobId;
    }

    /**
     * This method reserves size IDs in one step under this instance's monitor and returns the last
     * ID before the block. A negative size throws, and zero returns the current last ID without
     * moving it.
     */
    private synchronized long getNextBlockOfDbRecordIds(int size) {
        if (size < 0) {
            throw new RuntimeException("size (" + size + ") can not be less than zero");
        }
        long ret = lastDbRecordId;
        lastDbRecordId += size;
        return ret;
    }

    /**
     * This is the only place the pool is closed, and it runs only when the garbage collector
     * finalizes this object.
     */
    @Override
    public void finalize() throws Throwable {
        connPool.closeAll();
        super.finalize();
    }
}
