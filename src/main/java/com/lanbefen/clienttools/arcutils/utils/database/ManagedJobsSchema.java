/*
 * Keeps the rows that describe each job, as opposed to the files a job works on: one managed_jobs
 * row with settings, status and counters, plus one row in the details table for the job's type.
 * Methods taking no connection borrow one from the default pool inside
 * DatabaseResourceManager.DB_LOCK, commit their own changes and return it in finally; the
 * statistics methods instead run on the caller's connection. createJob writes both rows and has a
 * ManagedJobSchema build the files schema in one transaction. The static binders and readers at
 * the end map FileMetadata to columns for the details tables and CopyJobSchema's files table.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.api.JobId;
import com.lanbefen.clienttools.arcutils.api.JobStatus;
import com.lanbefen.clienttools.arcutils.api.ManagedJobStats;
import com.lanbefen.clienttools.arcutils.api.jobs.CopyJob;
import com.lanbefen.clienttools.arcutils.api.jobs.DeleteJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;
import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJobSummary;
import com.lanbefen.clienttools.arcutils.api.jobs.SetMetadataJob;
import com.lanbefen.clienttools.arcutils.model.ACLMetadata;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.CustomMetadata;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.LoadSchedule;
import com.lanbefen.clienttools.arcutils.model.Owner;
import com.lanbefen.clienttools.arcutils.model.Retention;
import com.lanbefen.clienttools.arcutils.model.StructuredMetadata;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.executeQuery;
import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.executeUpdate;
import static com.lanbefen.clienttools.arcutils.utils.database.DBUtils.getErrorMessage;

/**
 * Database access for the tables shared by all jobs: managed_jobs (one row per job with its
 * settings and statistics) and the per-type details tables copy_job_details, delete_job_details
 * and metadata_job_details. Each job's files live in its own schema, see ManagedJobSchema.
 */
public class ManagedJobsSchema {
    private static final Logger LOG = Logger.getLogger(ManagedJobsSchema.class.getName());

    public static final String MANAGED_JOBS_TABLE_NAME = "managed_jobs";
    public static final String COPY_JOB_DETAILS_TABLE_NAME = "copy_job_details";
    public static final String DELETE_JOB_DETAILS_TABLE_NAME = "delete_job_details";
    public static final String METADATA_JOB_DETAILS_TABLE_NAME = "metadata_job_details";

    /**
     * deleteJob compares the SQL state of a failed schema drop with this to tell a missing files
     * schema from other errors.
     */
    private static final String SCHEMA_DOES_NOT_EXIST_SQLSTATE = "42Y07";

    /**
     * Names passed with their SQL to PooledDbConnection.prepareStatement by the statistics methods
     * below; those statements are never closed here and have their parameters cleared before each
     * use, since the same statement may be handed back on a later call.
     */
    private static final String UPDATE_DISCOVERED_STMT_NAME = "updateDiscoveredObjCnt";
    private static final String UPDATE_TOTALS_STMT_NAME = "updateTotalFilesStats";
    private static final String UPDATE_PROCESSED_STMT_NAME = "updateProcessedFilesStats";
    private static final String UPDATE_DIR_STATS_STMT_NAME = "updateDirStats";
    private static final String GET_MAX_PATH_DEPTH_STMT_NAME = "getMaxPathDepth";

    /**
     * Always the last placeholder of its statement, so the job id is bound after every other
     * value.
     */
    private static final String WHERE_JOB_ID = " WHERE " + ManagedJobTableColumn.JOB_ID + " = ?";

    /**
     * Single shared instance; it holds no job state, each call working on the database directly.
     */
    private static final ManagedJobsSchema INSTANCE = new ManagedJobsSchema();

    /**
     * Every connection borrowed from this pool is returned in a finally block of the same method.
     */
    private final DbConnectionPool connPool = DbConnectionPool.getDefaultPool();

    private ManagedJobsSchema() {
    }

    public static ManagedJobsSchema getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the shared tables in their current layout on the caller's connection.
     */
    public void createSchema(Connection conn) throws SQLException {
        // Runs on the caller's connection and commits nothing itself.
        Statement stmt = conn.createStatement();
        try {
            // Each column definition ends in ", ", so the primary key clause closes the list, e.g.
            // "CREATE TABLE copy_job_details (JOB_ID BIGINT, TARGET_PROFILE_NAME VARCHAR(100),
            // ..., IGNORE_CONFLICTS SMALLINT, primary key(JOB_ID))".
            executeUpdate(stmt, "CREATE TABLE " + MANAGED_JOBS_TABLE_NAME + " (" + ManagedJobTableColumn.getColumnDefinitions()
                + ManagedJobTableColumn.getPrimaryKeyString() + ")");
            executeUpdate(stmt, "CREATE TABLE " + COPY_JOB_DETAILS_TABLE_NAME + " (" + CopyJobTableColumn.getColumnDefinitions()
                + CopyJobTableColumn.getPrimaryKeyString() + ")");
            executeUpdate(stmt, "CREATE TABLE " + DELETE_JOB_DETAILS_TABLE_NAME + " (" + DeleteJobTableColumn.getColumnDefinitions()
                + DeleteJobTableColumn.getPrimaryKeyString() + ")");
            createMetadataJobDetailsTable(stmt);
        } finally {
            stmt.close();
        }
    }

    /**
     * Takes a bare Statement so it can also run apart from createSchema, on any statement the
     * caller holds.
     */
    public static void createMetadataJobDetailsTable(Statement stmt) throws SQLException {
        executeUpdate(stmt, "CREATE TABLE " + METADATA_JOB_DETAILS_TABLE_NAME + " (" + SetMetadataJobTableColumn.getColumnDefinitions()
            + SetMetadataJobTableColumn.getPrimaryKeyString() + ")");
    }

    /**
     * Returns a new, unloaded schema object on each call; createJob, for one, sets its profiles
     * before calling create.
     */
    public static ManagedJobSchema getJobSchema(long jobId, ManagedJob.Type type) {
        switch (type) {
            case COPY:
                return new CopyJobSchema(jobId);
            case DELETE:
                return new DeleteJobSchema(jobId);
            case SET_METADATA:
                return new SetMetadataJobSchema(jobId);
            default:
                throw new IllegalArgumentException("Unsupported job type: " + type);
        }
    }

    /**
     * Each job type has its own details table, all keyed by JOB_ID; loadJob, updateJob and
     * deleteJob pick theirs here.
     */
    private static String getDetailsTableName(ManagedJob.Type type) {
        switch (type) {
            case COPY:
                return COPY_JOB_DETAILS_TABLE_NAME;
            case DELETE:
                return DELETE_JOB_DETAILS_TABLE_NAME;
            case SET_METADATA:
                return METADATA_JOB_DETAILS_TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unsupported job type: " + type);
        }
    }

    /**
     * Lists all jobs, ordered by id, through the caller's connection.
     */
    public List<ManagedJobSummary> getAllJobs(Connection conn) throws SQLException {
        // DB_LOCK is held even on the caller's connection, so this read does not interleave with
        // other DB_LOCK holders in this process.
        synchronized (DatabaseResourceManager.DB_LOCK) {
            List<ManagedJobSummary> jobs = new ArrayList<ManagedJobSummary>();
            Statement stmt = conn.createStatement();
            try {
                ResultSet rs = executeQuery(stmt, "SELECT " + ManagedJobTableColumn.JOB_ID + ", " + ManagedJobTableColumn.JOB_NAME + ", "
                    + ManagedJobTableColumn.JOB_TYPE + ", " + ManagedJobTableColumn.JOB_STATUS + " FROM " + MANAGED_JOBS_TABLE_NAME
                    + " ORDER BY " + ManagedJobTableColumn.JOB_ID);
                while (rs.next()) {
                    // Type and status are stored as enum ordinals and mapped back through
                    // values(); a NULL status gives a null JobStatus, while id, name and type are
                    // read by position.
                    jobs.add(new ManagedJobSummary(new JobId(rs.getLong(1)), rs.getString(2), ManagedJob.Type.values()[rs.getInt(3)],
                        toJobStatus(getInteger(rs, ManagedJobTableColumn.JOB_STATUS.toString()))));
                }
                rs.close();
            } finally {
                stmt.close();
            }
            return jobs;
        }
    }

    /**
     * Creates a job: its managed_jobs row, its details row and its files schema holding the initial
     * discovery list, all in one transaction. The job starts with status NEW.
     *
     * @return the id of the new job
     */
    public JobId createJob(ManagedJob job) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                // A connection of its own: the job schema caches statements for its own tables on
                // it by name, and those must not stay in the shared pool.
                conn = new PooledDbConnection(DatabaseResourceManager.createConnection());
                // Any failure before the commit below is rolled back in the catch blocks.
                conn.setAutoCommit(false);

                long jobId;
                Statement stmt = conn.createStatement();
                try {
                    // Ids are one more than the largest in use: with jobs 3 and 7 stored the next
                    // is 8, and on an empty table MAX gives NULL, getLong reads 0 and the first
                    // job gets id 1. DB_LOCK keeps two createJob calls in this process from taking
                    // the same id.
                    ResultSet rs = executeQuery(stmt, "SELECT MAX(" + ManagedJobTableColumn.JOB_ID + ") FROM " + MANAGED_JOBS_TABLE_NAME);
                    rs.next();
                    jobId = rs.getLong(1) + 1;
                    rs.close();
                } finally {
                    stmt.close();
                }

                List<ArcProcessFile> initialList = job.getInitialDiscoveryList();
                // A job with no initial list still gets a files schema, created empty.
                if (initialList == null) {
                    initialList = new ArrayList<ArcProcessFile>();
                }
                // -1 stands for no depth when the list is empty; otherwise the deepest file wins,
                // e.g. depths 2, 5 and 3 give 5, stored as MAX_PATH_DEPTH.
                int maxPathDepth = -1;
                for (ArcProcessFile file : initialList) {
                    maxPathDepth = Math.max(maxPathDepth, file.getPathDepth());
                }

                insertJobRow(conn, jobId, job, maxPathDepth);
                insertDetailsRow(conn, jobId, job);

                // The schema must know its profiles before create writes the initial files, since
                // a copy row stores both profile names.
                ManagedJobSchema schema = getJobSchema(jobId, job.getJobType());
                schema.setSourceProfile(job.getSourceProfile());
                if (schema instanceof CopyJobSchema) {
                    ((CopyJobSchema) schema).setTargetProfile(job.getTargetProfile());
                }
                // insertJobRow wrote MAX_RECORD_ID as 0; the highest id create used replaces it
                // here before the commit.
                long maxRecordId = schema.create(conn, initialList);

                PreparedStatement ps = conn.prepareStatement("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
                    + ManagedJobTableColumn.MAX_RECORD_ID + " = ?" + WHERE_JOB_ID);
                ps.setLong(1, maxRecordId);
                ps.setLong(2, jobId);
                ps.executeUpdate();
                ps.close();

                conn.commit();
                return new JobId(jobId);
            } catch (DatabaseException e) {
                DBUtils.rollback(conn);
                throw e;
            } catch (Exception e) {
                DBUtils.rollback(conn);
                throw new DatabaseException(getErrorMessage("An error occurred creating job " + job.getJobName(), e), e);
            } finally {
                // This connection was made for the call, not borrowed, so it is closed rather than
                // returned to the pool.
                DBUtils.closeConnection(conn);
            }
        }
    }

    private void insertJobRow(PooledDbConnection conn, long jobId, ManagedJob job, int maxPathDepth) throws SQLException {
        // Placeholders 1 to 17 follow the numbered columns; the eleven run time, record id,
        // counter and find-complete columns start at literal 0, and START_TIME and END_TIME are
        // not written.
        String sql = "INSERT INTO " + MANAGED_JOBS_TABLE_NAME + " ("
            + ManagedJobTableColumn.JOB_ID + ", "                       //1
            + ManagedJobTableColumn.JOB_NAME + ", "                     //2
            + ManagedJobTableColumn.JOB_TYPE + ", "                     //3
            + ManagedJobTableColumn.IS_NAME_USER_DEFINED + ", "         //4
            + ManagedJobTableColumn.JOB_STATUS + ", "                   //5
            + ManagedJobTableColumn.SOURCE_PROFILE_NAME + ", "          //6
            + ManagedJobTableColumn.SOURCE_PATH + ", "                  //7
            + ManagedJobTableColumn.IMPORT_FILE + ", "                  //8
            + ManagedJobTableColumn.LOW_LOAD_ENABLED + ", "             //9
            + ManagedJobTableColumn.LOW_LOAD_END_TIME + ", "            //10
            + ManagedJobTableColumn.LOW_LOAD_MAX_CONN + ", "            //11
            + ManagedJobTableColumn.LOW_LOAD_MAX_CONN_PER_NODE + ", "   //12
            + ManagedJobTableColumn.LOW_LOAD_START_TIME + ", "          //13
            + ManagedJobTableColumn.MAX_CONN_FILE_SYSTEM + ", "         //14
            + ManagedJobTableColumn.NORM_LOAD_MAX_CONN + ", "           //15
            + ManagedJobTableColumn.NORM_LOAD_MAX_CONN_PER_NODE + ", "  //16
            + ManagedJobTableColumn.MAX_PATH_DEPTH + ", "               //17
            + ManagedJobTableColumn.RUN_TIME + ", "
            + ManagedJobTableColumn.MAX_RECORD_ID + ", "
            + ManagedJobTableColumn.DISCOVERED_OBJ_CNT + ", "
            + ManagedJobTableColumn.TOTAL_OBJ_CNT + ", "
            + ManagedJobTableColumn.TOTAL_OBJ_SIZE + ", "
            + ManagedJobTableColumn.SUCCESS_OBJ_CNT + ", "
            + ManagedJobTableColumn.SUCCESS_OBJ_SIZE + ", "
            + ManagedJobTableColumn.FAIL_OBJ_CNT + ", "
            + ManagedJobTableColumn.FAIL_OBJ_SIZE + ", "
            + ManagedJobTableColumn.FAIL_DIR_CNT + ", "
            + ManagedJobTableColumn.IS_FIND_COMPLETE
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setLong(1, jobId);
            ps.setString(2, job.getJobName());
            ps.setInt(3, job.getJobType().ordinal());
            ps.setInt(4, DatabaseResourceManager.boolToDbValue(job.isJobNameUserDefined()));
            ps.setInt(5, JobStatus.NEW.ordinal());
            ps.setString(6, getProfileName(job.getSourceProfile()));
            ps.setString(7, job.getSourcePath());
            File importFile = job.getListFile();
            ps.setString(8, (importFile == null) ? null : importFile.getPath());
            // Binds placeholders 9 to 16, the eight load schedule columns in their listed order.
            setLoadScheduleParams(ps, 9, job.getLoadSchedule());
            ps.setInt(17, maxPathDepth);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Sets parameters idx to idx + 7 in the column order of insertJobRow.
     */
    private static void setLoadScheduleParams(PreparedStatement ps, int idx, LoadSchedule ls) throws SQLException {
        // A job without a schedule is stored with the default schedule's values.
        if (ls == null) {
            ls = LoadSchedule.getDefaultLoadSchedule();
        }
        ps.setInt(idx, DatabaseResourceManager.boolToDbValue(ls.isLowLoadEnabled()));
        // Times are stored as epoch milliseconds from Date.getTime and a null time as SQL NULL;
        // readLoadSchedule turns them back into Dates.
        setLong(ps, idx + 1, (ls.getLowLoadEndTime() == null) ? null : ls.getLowLoadEndTime().getTime());
        ps.setInt(idx + 2, ls.getLowLoadMaxConnCount());
        ps.setInt(idx + 3, ls.getLowLoadMaxConnPerNodeCount());
        setLong(ps, idx + 4, (ls.getLowLoadStartTime() == null) ? null : ls.getLowLoadStartTime().getTime());
        ps.setInt(idx + 5, ls.getMaxConnFilesystem());
        ps.setInt(idx + 6, ls.getNormalLoadMaxConnCount());
        ps.setInt(idx + 7, ls.getNormalLoadMaxConnPerNodeCount());
    }

    private static LoadSchedule readLoadSchedule(ResultSet rs) throws SQLException {
        LoadSchedule ls = new LoadSchedule();
        // Any non-zero flag reads as enabled; count columns read with getInt give 0 for NULL,
        // while NULL times stay null.
        ls.setLowLoadEnabled(rs.getInt(ManagedJobTableColumn.LOW_LOAD_ENABLED.toString()) != 0);
        Long end = getLong(rs, ManagedJobTableColumn.LOW_LOAD_END_TIME.toString());
        ls.setLowLoadEndTime((end == null) ? null : new Date(end));
        ls.setLowLoadMaxConnCount(rs.getInt(ManagedJobTableColumn.LOW_LOAD_MAX_CONN.toString()));
        ls.setLowLoadMaxConnPerNodeCount(rs.getInt(ManagedJobTableColumn.LOW_LOAD_MAX_CONN_PER_NODE.toString()));
        Long start = getLong(rs, ManagedJobTableColumn.LOW_LOAD_START_TIME.toString());
        ls.setLowLoadStartTime((start == null) ? null : new Date(start));
        ls.setMaxConnFilesystem(rs.getInt(ManagedJobTableColumn.MAX_CONN_FILE_SYSTEM.toString()));
        ls.setNormalLoadMaxConnCount(rs.getInt(ManagedJobTableColumn.NORM_LOAD_MAX_CONN.toString()));
        ls.setNormalLoadMaxConnPerNodeCount(rs.getInt(ManagedJobTableColumn.NORM_LOAD_MAX_CONN_PER_NODE.toString()));
        return ls;
    }

    private void insertDetailsRow(PooledDbConnection conn, long jobId, ManagedJob job) throws SQLException {
        PreparedStatement ps;
        switch (job.getJobType()) {
            case COPY: {
                CopyJob copyJob = (CopyJob) job;
                // COPY binds 17 placeholders: job id, target profile name, target path and
                // ignore-conflicts flag, then POSIX at 5 to 8 and policy at 9 to 17. POLICY_COLS
                // uses SetMetadataJobTableColumn names, so copy_job_details needs columns of the
                // same names.
                ps = conn.prepareStatement("INSERT INTO " + COPY_JOB_DETAILS_TABLE_NAME + " ("
                    + CopyJobTableColumn.JOB_ID + ", " + CopyJobTableColumn.TARGET_PROFILE_NAME + ", " + CopyJobTableColumn.TARGET_PATH + ", "
                    + CopyJobTableColumn.IGNORE_CONFLICTS + ", " + POSIX_COLS + ", " + POLICY_COLS
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                ps.setLong(1, jobId);
                ps.setString(2, getProfileName(copyJob.getTargetProfile()));
                ps.setString(3, copyJob.getTargetPath());
                ps.setInt(4, DatabaseResourceManager.boolToDbValue(copyJob.ignoreConflicts()));
                int idx = setPosixParams(ps, 5, copyJob.getIngestionMetadata());
                setPolicyParams(ps, idx, copyJob.getIngestionMetadata());
                break;
            }
            case DELETE: {
                DeleteJob deleteJob = (DeleteJob) job;
                ps = conn.prepareStatement("INSERT INTO " + DELETE_JOB_DETAILS_TABLE_NAME + " (" + DeleteJobTableColumn.JOB_ID + ", "
                    + DeleteJobTableColumn.OPERATION + ", " + DeleteJobTableColumn.REASON + ") VALUES (?, ?, ?)");
                ps.setLong(1, jobId);
                // The operation is stored as its ordinal, which loadJob maps back through
                // Operation.values().
                ps.setInt(2, deleteJob.getOperation().ordinal());
                ps.setString(3, deleteJob.getReason());
                break;
            }
            case SET_METADATA: {
                SetMetadataJob metadataJob = (SetMetadataJob) job;
                ps = conn.prepareStatement("INSERT INTO " + METADATA_JOB_DETAILS_TABLE_NAME + " (" + SetMetadataJobTableColumn.JOB_ID + ", "
                    + POLICY_COLS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // The job id and the nine policy values fill the ten placeholders.
                ps.setLong(1, jobId);
                setPolicyParams(ps, 2, metadataJob.getIngestionMetadata());
                break;
            }
            default:
                // Thrown before any statement is prepared, so nothing needs closing.
                throw new IllegalArgumentException("Unsupported job type: " + job.getJobType());
        }
        try {
            // Executes whichever insert the switch prepared; the statement is closed even on
            // failure, and nothing is committed here.
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Rebuilds a job from its stored settings. The job's files stay in its files schema, so the
     * returned job has no initial discovery list. Profiles are looked up by name; one that no
     * longer exists gives null.
     *
     * @return the job, or null when no job of that type has the id
     */
    public ManagedJob loadJob(JobId id, ManagedJob.Type type) throws DatabaseException {
        // Values are copied into locals while DB_LOCK is held; the job object is built only after
        // the lock and connection are released.
        String name;
        boolean isNameUserDefined;
        String sourceProfileName;
        String sourcePath;
        File importFile;
        LoadSchedule loadSchedule;
        boolean hasDetails;
        // Defaults kept when the details row is absent: no target, empty metadata, conflicts not
        // ignored.
        String targetProfileName = null;
        String targetPath = null;
        FileMetadata md = new FileMetadata();
        boolean ignoreConflicts = false;
        int operation = 0;
        String reason = null;
        // Profiles are looked up only after DB_LOCK is released: ProfileManager calls into this
        // class while holding its own lock.
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                // Matching on JOB_TYPE as well means an id stored with another type gives null
                // rather than a job of the wrong class.
                PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + MANAGED_JOBS_TABLE_NAME + WHERE_JOB_ID + " AND "
                    + ManagedJobTableColumn.JOB_TYPE + " = ?");
                ps.setLong(1, id.getId());
                ps.setInt(2, type.ordinal());
                ResultSet rs = ps.executeQuery();
                // No such job: the statement is closed here and finally returns the connection.
                if (!rs.next()) {
                    ps.close();
                    return null;
                }
                name = rs.getString(ManagedJobTableColumn.JOB_NAME.toString());
                isNameUserDefined = rs.getInt(ManagedJobTableColumn.IS_NAME_USER_DEFINED.toString()) != 0;
                sourceProfileName = rs.getString(ManagedJobTableColumn.SOURCE_PROFILE_NAME.toString());
                sourcePath = rs.getString(ManagedJobTableColumn.SOURCE_PATH.toString());
                String importFileName = rs.getString(ManagedJobTableColumn.IMPORT_FILE.toString());
                importFile = (importFileName == null) ? null : new File(importFileName);
                loadSchedule = readLoadSchedule(rs);
                ps.close();

                // An unsupported type throws in getDetailsTableName and reaches the caller as a
                // DatabaseException.
                ps = conn.prepareStatement("SELECT * FROM " + getDetailsTableName(type) + WHERE_JOB_ID);
                ps.setLong(1, id.getId());
                rs = ps.executeQuery();
                hasDetails = rs.next();
                if (hasDetails) {
                    switch (type) {
                        case COPY:
                            targetProfileName = rs.getString(CopyJobTableColumn.TARGET_PROFILE_NAME.toString());
                            targetPath = rs.getString(CopyJobTableColumn.TARGET_PATH.toString());
                            // An empty prefix reads the details table's own column names, e.g. UID
                            // and INDEX.
                            readPosix(rs, "", md);
                            readPolicy(rs, "", md);
                            ignoreConflicts = rs.getInt(CopyJobTableColumn.IGNORE_CONFLICTS.toString()) != 0;
                            break;
                        case DELETE:
                            operation = rs.getInt(DeleteJobTableColumn.OPERATION.toString());
                            reason = rs.getString(DeleteJobTableColumn.REASON.toString());
                            break;
                        // Only SET_METADATA reaches here, since other types already threw at
                        // getDetailsTableName.
                        default:
                            readPolicy(rs, "", md);
                    }
                }
                ps.close();
            } catch (Exception e) {
                throw new DatabaseException(getErrorMessage("An error occurred loading job " + id, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }

        // The source profile is resolved for every type; a target only for COPY.
        AbstractProfileBase sourceProfile = getProfile(sourceProfileName);
        ManagedJob job;
        switch (type) {
            case COPY: {
                CopyJob copyJob = new CopyJob(sourceProfile, getProfile(targetProfileName), importFile);
                copyJob.setTargetPath(targetPath);
                copyJob.setIngestionMetadata(md);
                copyJob.setIgnoreConflicts(ignoreConflicts);
                job = copyJob;
                break;
            }
            case DELETE: {
                DeleteJob deleteJob = new DeleteJob(sourceProfile, importFile);
                // Without a details row the DeleteJob keeps its own default operation and reason.
                if (hasDetails) {
                    deleteJob.setOperation(DeleteJob.Operation.values()[operation]);
                    deleteJob.setReason(reason);
                }
                job = deleteJob;
                break;
            }
            // Any type besides COPY and DELETE that got this far is SET_METADATA.
            default: {
                SetMetadataJob metadataJob = new SetMetadataJob(sourceProfile, importFile);
                metadataJob.setIngestionMetadata(md);
                job = metadataJob;
            }
        }
        job.setSourcePath(sourcePath);
        job.setLoadSchedule(loadSchedule);
        // The flag picks which setter restores the name, so a generated name stays distinct from
        // one the user typed.
        if (isNameUserDefined) {
            job.setUserDefinedJobName(name);
        } else {
            job.setJobName(name);
        }
        return job;
    }

    /**
     * Rewrites the name, load schedule and type details of a stored job, for example after the
     * user edited a job that has not run yet.
     */
    public void updateJob(JobId id, ManagedJob job) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);
                // Only the name, its flag and the eight schedule columns change; profiles, paths,
                // status and statistics stay as stored. Placeholders: 1 name, 2 flag, 3 to 10
                // schedule, 11 job id.
                PreparedStatement ps = conn.prepareStatement("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
                    + ManagedJobTableColumn.JOB_NAME + " = ?, "
                    + ManagedJobTableColumn.IS_NAME_USER_DEFINED + " = ?, "
                    + ManagedJobTableColumn.LOW_LOAD_ENABLED + " = ?, "
                    + ManagedJobTableColumn.LOW_LOAD_END_TIME + " = ?, "
                    + ManagedJobTableColumn.LOW_LOAD_MAX_CONN + " = ?, "
                    + ManagedJobTableColumn.LOW_LOAD_MAX_CONN_PER_NODE + " = ?, "
                    + ManagedJobTableColumn.LOW_LOAD_START_TIME + " = ?, "
                    + ManagedJobTableColumn.MAX_CONN_FILE_SYSTEM + " = ?, "
                    + ManagedJobTableColumn.NORM_LOAD_MAX_CONN + " = ?, "
                    + ManagedJobTableColumn.NORM_LOAD_MAX_CONN_PER_NODE + " = ?" + WHERE_JOB_ID);
                ps.setString(1, job.getJobName());
                ps.setInt(2, DatabaseResourceManager.boolToDbValue(job.isJobNameUserDefined()));
                setLoadScheduleParams(ps, 3, job.getLoadSchedule());
                ps.setLong(11, id.getId());
                ps.executeUpdate();
                ps.close();

                // The details row is replaced by deleting and reinserting it in the same
                // transaction, so a failure in between rolls back to the old row.
                ps = conn.prepareStatement("DELETE FROM " + getDetailsTableName(job.getJobType()) + WHERE_JOB_ID);
                ps.setLong(1, id.getId());
                ps.executeUpdate();
                ps.close();
                insertDetailsRow(conn, id.getId(), job);
                conn.commit();
            } catch (Exception e) {
                DBUtils.rollback(conn);
                throw new DatabaseException(getErrorMessage("An error occurred updating job " + id, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Drops the job's files schema and deletes its rows. A files schema that no longer exists is
     * skipped, so jobs left without one can still be removed.
     */
    public void deleteJob(JobId id, ManagedJob.Type type) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            try {
                // The files schema is dropped before, and outside the transaction of, the row
                // deletes; only a failure whose cause is an SQLException with the missing-schema
                // state is let through.
                getJobSchema(id.getId(), type).dropSchema();
            } catch (DatabaseException e) {
                if (!(e.getCause() instanceof SQLException)
                    || !SCHEMA_DOES_NOT_EXIST_SQLSTATE.equals(((SQLException) e.getCause()).getSQLState())) {
                    throw e;
                }
                LOG.log(Level.WARNING, "Job " + id + " has no files schema; removing its job rows");
            }
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);
                // Details row first, then the managed_jobs row, committed or rolled back together.
                PreparedStatement ps = conn.prepareStatement("DELETE FROM " + getDetailsTableName(type) + WHERE_JOB_ID);
                ps.setLong(1, id.getId());
                ps.executeUpdate();
                ps.close();
                ps = conn.prepareStatement("DELETE FROM " + MANAGED_JOBS_TABLE_NAME + WHERE_JOB_ID);
                ps.setLong(1, id.getId());
                ps.executeUpdate();
                ps.close();
                conn.commit();
            } catch (Exception e) {
                DBUtils.rollback(conn);
                throw new DatabaseException(getErrorMessage("An error occurred deleting job " + id, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * @return the names of the jobs using the profile as source or copy target
     */
    public Set<String> getJobsUsingProfile(String profileName) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                // The OR returns each matching job once, even when it uses the profile as both
                // source and target; the TreeSet sorts the names and merges jobs that share a
                // name.
                Set<String> names = new TreeSet<String>();
                PreparedStatement ps = conn.prepareStatement("SELECT " + ManagedJobTableColumn.JOB_NAME + " FROM " + MANAGED_JOBS_TABLE_NAME
                    + " WHERE " + ManagedJobTableColumn.SOURCE_PROFILE_NAME + " = ? OR " + ManagedJobTableColumn.JOB_ID + " IN (SELECT "
                    + CopyJobTableColumn.JOB_ID + " FROM " + COPY_JOB_DETAILS_TABLE_NAME + " WHERE " + CopyJobTableColumn.TARGET_PROFILE_NAME
                    + " = ?)");
                ps.setString(1, profileName);
                ps.setString(2, profileName);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
                ps.close();
                return names;
            } catch (Exception e) {
                throw new DatabaseException(getErrorMessage("An error occurred finding the jobs using profile " + profileName, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    public void changeProfileName(String oldName, String newName) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);
                // Source names in managed_jobs and target names in copy_job_details are renamed in
                // one transaction; rows naming neither profile are untouched.
                PreparedStatement ps = conn.prepareStatement("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
                    + ManagedJobTableColumn.SOURCE_PROFILE_NAME + " = ? WHERE " + ManagedJobTableColumn.SOURCE_PROFILE_NAME + " = ?");
                ps.setString(1, newName);
                ps.setString(2, oldName);
                ps.executeUpdate();
                ps.close();
                ps = conn.prepareStatement("UPDATE " + COPY_JOB_DETAILS_TABLE_NAME + " SET "
                    + CopyJobTableColumn.TARGET_PROFILE_NAME + " = ? WHERE " + CopyJobTableColumn.TARGET_PROFILE_NAME + " = ?");
                ps.setString(1, newName);
                ps.setString(2, oldName);
                ps.executeUpdate();
                ps.close();
                conn.commit();
            } catch (Exception e) {
                DBUtils.rollback(conn);
                throw new DatabaseException(getErrorMessage("An error occurred renaming profile " + oldName + " in saved jobs", e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    public void updateJobStatus(JobId id, JobStatus status) throws DatabaseException {
        // The status is written as its ordinal, so reordering JobStatus changes the meaning of
        // stored rows.
        executeJobUpdate("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET " + ManagedJobTableColumn.JOB_STATUS + " = ?" + WHERE_JOB_ID,
            "updating the status of job " + id, id.getId(), status.ordinal());
    }

    public JobStatus getJobStatus(JobId id) throws DatabaseException {
        // Null when the job row is missing or its status is NULL.
        Long status = selectJobValue(ManagedJobTableColumn.JOB_STATUS, id.getId());
        return (status == null) ? null : toJobStatus(status.intValue());
    }

    /**
     * The highest record id used by the job, for ManagedJobSchema.load. Rows inserted as part of
     * the initial list do not update MAX_RECORD_ID, so the files table is consulted as well.
     */
    public long getMaxRecordId(JobId id) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            // selectJobValue takes DB_LOCK again, which the reentrant monitor allows; a missing
            // value counts as 0.
            Long stored = selectJobValue(ManagedJobTableColumn.MAX_RECORD_ID, id.getId());
            long max = (stored == null) ? 0 : stored;
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                Statement stmt = conn.createStatement();
                try {
                    // Example: stored MAX_RECORD_ID 120 and files up to 135 give 135; an empty
                    // files table yields NULL, read as 0, leaving the stored value.
                    ResultSet rs = executeQuery(stmt, "SELECT MAX(" + ManagedJobFilesTableColumn.RECORD_ID + ") FROM "
                        + ManagedJobSchema.getJobSchemaName(id.getId()) + "." + ManagedJobSchema.JOB_FILES_TABLE_NAME);
                    if (rs.next()) {
                        max = Math.max(max, rs.getLong(1));
                    }
                } finally {
                    stmt.close();
                }
                return max;
            } catch (Exception e) {
                throw new DatabaseException(getErrorMessage("An error occurred reading the last record id of job " + id, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Reads the stored statistics. NULL times give null dates and NULL counts give -1. The
     * status, job id and find-complete flag are filled in as well.
     */
    public ManagedJobStats loadManagedJobStats(long jobId) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + MANAGED_JOBS_TABLE_NAME + WHERE_JOB_ID);
                ps.setLong(1, jobId);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    ps.close();
                    // The missing job is reported as a DatabaseException, which the next catch
                    // rethrows without wrapping it again.
                    throw new DatabaseException("Job " + jobId + " not found");
                }
                Long start = getLong(rs, ManagedJobTableColumn.START_TIME.toString());
                Long end = getLong(rs, ManagedJobTableColumn.END_TIME.toString());
                // A NULL find-complete flag counts as false, as does 0.
                Integer findComplete = getInteger(rs, ManagedJobTableColumn.IS_FIND_COMPLETE.toString());
                ManagedJobStats stats = new ManagedJobStats(new JobId(jobId),
                    toJobStatus(getInteger(rs, ManagedJobTableColumn.JOB_STATUS.toString())), -1,
                    (start == null) ? null : new Date(start),
                    (end == null) ? null : new Date(end),
                    getCount(rs, ManagedJobTableColumn.RUN_TIME),
                    null,
                    findComplete != null && findComplete != 0,
                    getCount(rs, ManagedJobTableColumn.DISCOVERED_OBJ_CNT),
                    getCount(rs, ManagedJobTableColumn.TOTAL_OBJ_CNT),
                    getCount(rs, ManagedJobTableColumn.SUCCESS_OBJ_CNT),
                    getCount(rs, ManagedJobTableColumn.FAIL_OBJ_CNT),
                    getCount(rs, ManagedJobTableColumn.FAIL_DIR_CNT),
                    getCount(rs, ManagedJobTableColumn.TOTAL_OBJ_SIZE),
                    getCount(rs, ManagedJobTableColumn.SUCCESS_OBJ_SIZE),
                    getCount(rs, ManagedJobTableColumn.FAIL_OBJ_SIZE),
                    0, 0, 0, null, null, 0);
                ps.close();
                return stats;
            } catch (DatabaseException e) {
                throw e;
            } catch (Exception e) {
                throw new DatabaseException(getErrorMessage("An error occurred loading the statistics of job " + jobId, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    /**
     * Clears the failure statistics before a restart, when every failed row has been reset to be
     * processed again.
     */
    public void resetJobStats(long jobId) throws DatabaseException {
        // Total and success counters stay, so only the failure side starts again from zero.
        executeJobUpdate("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET " + ManagedJobTableColumn.FAIL_OBJ_CNT + " = 0, "
            + ManagedJobTableColumn.FAIL_OBJ_SIZE + " = 0, " + ManagedJobTableColumn.FAIL_DIR_CNT + " = 0" + WHERE_JOB_ID,
            "resetting the statistics of job " + jobId, jobId);
    }

    public void updateFindFilesStatus(long jobId, boolean isComplete) throws DatabaseException {
        // Stores the flag's database value; loadManagedJobStats treats any non-zero value as
        // complete.
        executeJobUpdate("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET " + ManagedJobTableColumn.IS_FIND_COMPLETE + " = ?" + WHERE_JOB_ID,
            "updating the find status of job " + jobId, jobId, DatabaseResourceManager.boolToDbValue(isComplete));
    }

    public void updateRunStats(long jobId, long startTime, long endTime, long runTimeMs) throws DatabaseException {
        // The times are read back with new Date(value), so they are epoch milliseconds; binding
        // order is start, end, run time, then job id.
        executeJobUpdate("UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET " + ManagedJobTableColumn.START_TIME + " = ?, "
            + ManagedJobTableColumn.END_TIME + " = ?, " + ManagedJobTableColumn.RUN_TIME + " = ?" + WHERE_JOB_ID,
            "updating the run statistics of job " + jobId, jobId, startTime, endTime, runTimeMs);
    }

    /**
     * Runs an update of the job's managed_jobs row; the values are bound first and the job id last.
     */
    private void executeJobUpdate(String sql, String what, long jobId, Object... values) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                conn.setAutoCommit(false);
                PreparedStatement ps = conn.prepareStatement(sql);
                int idx = 1;
                // setObject binds each boxed value by its Java type, e.g. updateRunStats' three
                // Longs go to 1 to 3 and the job id to 4. An update matching no row is not
                // reported.
                for (Object value : values) {
                    ps.setObject(idx++, value);
                }
                ps.setLong(idx, jobId);
                ps.executeUpdate();
                ps.close();
                conn.commit();
            } catch (Exception e) {
                DBUtils.rollback(conn);
                throw new DatabaseException(getErrorMessage("An error occurred " + what, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    private Long selectJobValue(ManagedJobTableColumn column, long jobId) throws DatabaseException {
        synchronized (DatabaseResourceManager.DB_LOCK) {
            PooledDbConnection conn = null;
            try {
                conn = connPool.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT " + column + " FROM " + MANAGED_JOBS_TABLE_NAME + WHERE_JOB_ID);
                ps.setLong(1, jobId);
                ResultSet rs = ps.executeQuery();
                // No row and a NULL value both give null; getLong also reads INT columns such as
                // the status.
                Long value = rs.next() ? getLong(rs, column.toString()) : null;
                ps.close();
                return value;
            } catch (Exception e) {
                throw new DatabaseException(getErrorMessage("An error occurred reading " + column + " of job " + jobId, e), e);
            } finally {
                connPool.returnConnection(conn);
            }
        }
    }

    //
    // Statistics updates made within the caller's transaction; nothing is committed here.
    //

    public void updateDiscoveredObjCnt(PooledDbConnection conn, long jobId, int addedCnt, long maxRecordId, int maxPathDepth)
        throws SQLException {
        // DISCOVERED_OBJ_CNT grows by addedCnt from 0 if NULL, MAX_RECORD_ID is overwritten with
        // the given value, and MAX_PATH_DEPTH only rises: with 3 stored, depth 5 gives 5 and depth
        // 2 keeps 3; NULL counts as -1, so any depth from 0 replaces it. The same depth fills
        // placeholders 3 and 4.
        PreparedStatement ps = conn.prepareStatement(UPDATE_DISCOVERED_STMT_NAME, "UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
            + ManagedJobTableColumn.DISCOVERED_OBJ_CNT + " = COALESCE(" + ManagedJobTableColumn.DISCOVERED_OBJ_CNT + ", 0) + ?, "
            + ManagedJobTableColumn.MAX_RECORD_ID + " = ?, "
            + ManagedJobTableColumn.MAX_PATH_DEPTH + " = CASE WHEN COALESCE(" + ManagedJobTableColumn.MAX_PATH_DEPTH
            + ", -1) < CAST(? AS INT) THEN CAST(? AS INT) ELSE " + ManagedJobTableColumn.MAX_PATH_DEPTH + " END" + WHERE_JOB_ID);
        // The named statement may still hold parameters from an earlier call, so they are cleared
        // first.
        ps.clearParameters();
        ps.setLong(1, addedCnt);
        ps.setLong(2, maxRecordId);
        ps.setInt(3, maxPathDepth);
        ps.setInt(4, maxPathDepth);
        ps.setLong(5, jobId);
        ps.executeUpdate();
    }

    /**
     * Adds to the total count and size; negative values subtract.
     */
    public void updateTotalFilesStats(PooledDbConnection conn, long jobId, long cnt, long size) throws SQLException {
        // Example: counters at 100 files and 5000 bytes with cnt -3 and size -700 end at 97 and
        // 4300; BatchTableUpdater passes negatives to take rows off the totals.
        PreparedStatement ps = conn.prepareStatement(UPDATE_TOTALS_STMT_NAME, "UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
            + increment(ManagedJobTableColumn.TOTAL_OBJ_CNT) + ", " + increment(ManagedJobTableColumn.TOTAL_OBJ_SIZE) + WHERE_JOB_ID);
        ps.clearParameters();
        ps.setLong(1, cnt);
        ps.setLong(2, size);
        ps.setLong(3, jobId);
        ps.executeUpdate();
    }

    public void updateProcessedFilesStats(PooledDbConnection conn, long jobId, long totalCnt, long totalSize, long successCnt,
                                          long successSize, long failCnt, long failSize, long failDirCnt) throws SQLException {
        // Seven counters rise by the given amounts, bound at 1 to 7 in parameter order, with the
        // job id at 8.
        PreparedStatement ps = conn.prepareStatement(UPDATE_PROCESSED_STMT_NAME, "UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
            + increment(ManagedJobTableColumn.TOTAL_OBJ_CNT) + ", " + increment(ManagedJobTableColumn.TOTAL_OBJ_SIZE) + ", "
            + increment(ManagedJobTableColumn.SUCCESS_OBJ_CNT) + ", " + increment(ManagedJobTableColumn.SUCCESS_OBJ_SIZE) + ", "
            + increment(ManagedJobTableColumn.FAIL_OBJ_CNT) + ", " + increment(ManagedJobTableColumn.FAIL_OBJ_SIZE) + ", "
            + increment(ManagedJobTableColumn.FAIL_DIR_CNT) + WHERE_JOB_ID);
        ps.clearParameters();
        ps.setLong(1, totalCnt);
        ps.setLong(2, totalSize);
        ps.setLong(3, successCnt);
        ps.setLong(4, successSize);
        ps.setLong(5, failCnt);
        ps.setLong(6, failSize);
        ps.setLong(7, failDirCnt);
        ps.setLong(8, jobId);
        ps.executeUpdate();
    }

    public void updateDirStats(PooledDbConnection conn, long jobId, int totalCnt, int failCnt, int failDirCnt) throws SQLException {
        // Directories add to the total and failure counts but to no size column.
        PreparedStatement ps = conn.prepareStatement(UPDATE_DIR_STATS_STMT_NAME, "UPDATE " + MANAGED_JOBS_TABLE_NAME + " SET "
            + increment(ManagedJobTableColumn.TOTAL_OBJ_CNT) + ", " + increment(ManagedJobTableColumn.FAIL_OBJ_CNT) + ", "
            + increment(ManagedJobTableColumn.FAIL_DIR_CNT) + WHERE_JOB_ID);
        ps.clearParameters();
        ps.setLong(1, totalCnt);
        ps.setLong(2, failCnt);
        ps.setLong(3, failDirCnt);
        ps.setLong(4, jobId);
        ps.executeUpdate();
    }

    /**
     * @return the deepest path depth of the job's files, or -1 when unknown
     */
    public int getMaxPathDepth(PooledDbConnection conn, long jobId) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(GET_MAX_PATH_DEPTH_STMT_NAME, "SELECT " + ManagedJobTableColumn.MAX_PATH_DEPTH
            + " FROM " + MANAGED_JOBS_TABLE_NAME + WHERE_JOB_ID);
        ps.clearParameters();
        ps.setLong(1, jobId);
        ResultSet rs = ps.executeQuery();
        try {
            // No row and a NULL depth both give -1.
            Integer depth = rs.next() ? getInteger(rs, ManagedJobTableColumn.MAX_PATH_DEPTH.toString()) : null;
            return (depth == null) ? -1 : depth;
        } finally {
            // Only the result set is closed; the named statement stays with the connection.
            rs.close();
        }
    }

    private static String increment(ManagedJobTableColumn column) {
        // Builds e.g. "TOTAL_OBJ_CNT = COALESCE(TOTAL_OBJ_CNT, 0) + ?", so a NULL counter starts
        // from 0 instead of staying NULL, as NULL plus a number does in SQL.
        return column + " = COALESCE(" + column + ", 0) + ?";
    }

    //
    // Value conversions shared with CopyJobSchema
    //

    /**
     * uid, gid, file mode and dir mode columns, in the order setPosixParams binds them.
     */
    static final String POSIX_COLS = CopyJobTableColumn.UID + ", " + CopyJobTableColumn.GID + ", "
        + CopyJobTableColumn.FILE_MODE + ", " + CopyJobTableColumn.DIR_MODE;

    /**
     * Index, shred, hold, retention, custom metadata, owner and ACL columns, in the order
     * setPolicyParams binds them.
     */
    static final String POLICY_COLS = SetMetadataJobTableColumn.INDEX + ", " + SetMetadataJobTableColumn.SHRED + ", "
        + SetMetadataJobTableColumn.HOLD + ", " + SetMetadataJobTableColumn.RETENTION + ", "
        + SetMetadataJobTableColumn.CUSTOM_METADATA + ", " + SetMetadataJobTableColumn.CUSTOM_METADATA_FORM + ", "
        + SetMetadataJobTableColumn.OWNER + ", " + SetMetadataJobTableColumn.ACL + ", " + SetMetadataJobTableColumn.ACL_FORM;

    /**
     * Binds four parameters from idx on and returns the next index.
     */
    static int setPosixParams(PreparedStatement ps, int idx, FileMetadata md) throws SQLException {
        // A null value becomes a typed SQL NULL. CopyJobSchema starts at 12 and gets 16 back;
        // insertDetailsRow starts at 5 and gets 9.
        setLong(ps, idx++, md.getUid());
        setLong(ps, idx++, md.getGid());
        setInteger(ps, idx++, md.getFileMode());
        setInteger(ps, idx++, md.getDirMode());
        return idx;
    }

    /**
     * Binds nine parameters from idx on and returns the next index.
     */
    static int setPolicyParams(PreparedStatement ps, int idx, FileMetadata md) throws SQLException {
        // Null flags become NULL SMALLINTs, so readPolicy can tell unset from false.
        setBoolean(ps, idx++, md.isSearchIndex());
        setBoolean(ps, idx++, md.isShred());
        setBoolean(ps, idx++, md.isRetentionHold());
        // Retention is stored as its HCAP value string and parsed back by Retention.fromHcapValue.
        ps.setString(idx++, (md.getRetention() == null) ? null : md.getRetention().getHCAPValue());
        // Custom metadata and ACL each take two placeholders, the value then its short form;
        // starting at 16, the ACL form lands on 24 and 25 is returned.
        idx = setStructuredMetadata(ps, idx, md.getCustomMetadata());
        ps.setString(idx++, (md.getOwner() == null) ? null : md.getOwner().createStringRepresentation());
        return setStructuredMetadata(ps, idx, md.getACL());
    }

    private static int setStructuredMetadata(PreparedStatement ps, int idx, StructuredMetadata sm) throws SQLException {
        ps.setString(idx++, (sm == null) ? null : sm.getValue());
        ps.setString(idx++, (sm == null) ? null : sm.getShortForm());
        return idx;
    }

    /**
     * Reads the columns bound by setPosixParams; prefix is prepended to each column name.
     */
    static void readPosix(ResultSet rs, String prefix, FileMetadata md) throws SQLException {
        // Column names are prefix plus the CopyJobTableColumn name: UID in a details row,
        // SOURCE_UID in a files row.
        md.setUid(getLong(rs, prefix + CopyJobTableColumn.UID));
        md.setGid(getLong(rs, prefix + CopyJobTableColumn.GID));
        md.setFileMode(getInteger(rs, prefix + CopyJobTableColumn.FILE_MODE));
        md.setDirMode(getInteger(rs, prefix + CopyJobTableColumn.DIR_MODE));
    }

    /**
     * Reads the columns bound by setPolicyParams; prefix is prepended to each column name.
     */
    static void readPolicy(ResultSet rs, String prefix, FileMetadata md) throws SQLException {
        // Flags are read through getInteger, so a NULL reaches dbValToBoolean as null rather than
        // 0.
        md.setSearchIndex(DatabaseResourceManager.dbValToBoolean(getInteger(rs, prefix + SetMetadataJobTableColumn.INDEX)));
        md.setShred(DatabaseResourceManager.dbValToBoolean(getInteger(rs, prefix + SetMetadataJobTableColumn.SHRED)));
        md.setRetentionHold(DatabaseResourceManager.dbValToBoolean(getInteger(rs, prefix + SetMetadataJobTableColumn.HOLD)));
        md.setRetention(Retention.fromHcapValue(rs.getString(prefix + SetMetadataJobTableColumn.RETENTION)));
        String cmForm = rs.getString(prefix + SetMetadataJobTableColumn.CUSTOM_METADATA_FORM);
        // Custom metadata and ACLs are built only when their form column is set; a NULL form
        // leaves them unset whatever the value column holds.
        if (cmForm != null) {
            md.setCustomMetadata(new CustomMetadata(StructuredMetadata.Form.valueOfShort(cmForm),
                rs.getString(prefix + SetMetadataJobTableColumn.CUSTOM_METADATA)));
        }
        md.setOwner(Owner.createFromStringRepresentation(rs.getString(prefix + SetMetadataJobTableColumn.OWNER)));
        String aclForm = rs.getString(prefix + SetMetadataJobTableColumn.ACL_FORM);
        if (aclForm != null) {
            md.setACL(new ACLMetadata(StructuredMetadata.Form.valueOfShort(aclForm), rs.getString(prefix + SetMetadataJobTableColumn.ACL)));
        }
    }

    /**
     * These setters bind SQL NULL with the column's JDBC type for a null value, since setLong,
     * setInt and boolToDbValue need a value.
     */
    static void setLong(PreparedStatement ps, int idx, Long value) throws SQLException {
        if (value == null) {
            ps.setNull(idx, Types.BIGINT);
        } else {
            ps.setLong(idx, value);
        }
    }

    static void setInteger(PreparedStatement ps, int idx, Integer value) throws SQLException {
        if (value == null) {
            ps.setNull(idx, Types.INTEGER);
        } else {
            ps.setInt(idx, value);
        }
    }

    static void setBoolean(PreparedStatement ps, int idx, Boolean value) throws SQLException {
        if (value == null) {
            ps.setNull(idx, Types.SMALLINT);
        } else {
            ps.setInt(idx, DatabaseResourceManager.boolToDbValue(value));
        }
    }

    static Long getLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for NULL, so wasNull is what separates NULL from a stored 0.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    static Integer getInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static long getCount(ResultSet rs, ManagedJobTableColumn column) throws SQLException {
        Long value = getLong(rs, column.toString());
        return (value == null) ? -1 : value;
    }

    private static JobStatus toJobStatus(Integer ordinal) {
        // The ordinal lookup depends on JobStatus keeping its declaration order.
        return (ordinal == null) ? null : JobStatus.values()[ordinal];
    }

    private static String getProfileName(AbstractProfileBase profile) {
        return (profile == null) ? null : profile.getName();
    }

    /**
     * A profile that no longer exists gives null.
     */
    private static AbstractProfileBase getProfile(String name) {
        AbstractProfileBase profile = ProfileManager.getProfileByName(name);
        // A null name is an expected absence and is not logged; a name that finds no profile is.
        if (profile == null && name != null) {
            LOG.log(Level.WARNING, "Profile \"" + name + "\" of a saved job does not exist");
        }
        return profile;
    }
}
