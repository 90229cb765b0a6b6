/*
 * Stores and restores the files of a copy job in the job's files table, adding each file's copy
 * target and the metadata to apply to it. Rows are written through INSERT_FILES_TO_DISCOVER_COLS,
 * whose placeholders setInsertFilesToDiscoverySqlParams fills in order, partly through
 * ManagedJobsSchema's shared POSIX and policy binders. readArcProcessFile reverses this, reading
 * the same columns by name with the SOURCE_ prefix. The job-level target profile is given to every
 * file read back, so it must be set, by setTargetProfile or by load, before rows are read.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;
import com.lanbefen.clienttools.arcutils.model.ArcCopyFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;
import com.lanbefen.clienttools.arcutils.profile.ProfileManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Schema for copy jobs. Each files row also holds the file's target path and the metadata to
 * apply to the copy (CopyJobFilesTableColumn).
 */
public class CopyJobSchema extends ManagedJobSchema {

    /**
     * Kept for load, which finds this job's copy_job_details row with it.
     */
    private final long jobId;

    /**
     * Set by ManagedJobsSchema.createJob before the schema is created, or resolved by load;
     * readArcProcessFile hands this one profile to every ArcCopyFile, so a row's own
     * TARGET_PROFILE_NAME is not what restored files use.
     */
    private AbstractProfileBase targetProfile;

    public CopyJobSchema(long jobId) {
        super(jobId);
        this.jobId = jobId;
    }

    public AbstractProfileBase getTargetProfile() {
        return targetProfile;
    }

    public void setTargetProfile(AbstractProfileBase targetProfile) {
        this.targetProfile = targetProfile;
    }

    /**
     * Also resolves the job's target profile from copy_job_details unless it was set. It is
     * looked up here, outside DB_LOCK, rather than while rows are read.
     */
    @Override
    public void load(long lastDbRecordId) throws DatabaseException {
        super.load(lastDbRecordId);
        // A profile already set, as createJob does, is kept and no query is made.
        if (targetProfile == null) {
            String name = null;
            synchronized (DatabaseResourceManager.DB_LOCK) {
                PooledDbConnection conn = null;
                PreparedStatement ps = null;
                try {
                    conn = DbConnectionPool.getDefaultPool().getConnection();
                    ps = conn.prepareStatement("SELECT " + CopyJobTableColumn.TARGET_PROFILE_NAME + " FROM "
                        + ManagedJobsSchema.COPY_JOB_DETAILS_TABLE_NAME + " WHERE " + CopyJobTableColumn.JOB_ID + " = ?");
                    ps.setLong(1, jobId);
                    ResultSet rs = ps.executeQuery();
                    // With no details row, name stays null and that null is what the profile
                    // lookup receives.
                    if (rs.next()) {
                        name = rs.getString(1);
                    }
                } catch (Exception e) {
                    throw new DatabaseException(DBUtils.getErrorMessage("An error occurred reading the target profile of job " + jobId, e), e);
                } finally {
                    DBUtils.closeStatement(ps);
                    // The pooled connection goes back in finally whether or not the query
                    // succeeded.
                    DbConnectionPool.getDefaultPool().returnConnection(conn);
                }
            }
            targetProfile = ProfileManager.getProfileByName(name);
        }
    }

    @Override
    protected String getExtraFileDataColumns() {
        return CopyJobFilesTableColumn.getColumnDefinitions();
    }

    @Override
    protected String getInsertFilesToDiscoverSqlCols() {
        // Placeholders 1 to 11 are bound directly by setInsertFilesToDiscoverySqlParams, 12 to 15
        // by setPosixParams and 16 to 24 by setPolicyParams; life cycle READY_TO_FIND and status
        // NONE are written as ordinal literals, so reordering those enums changes what stored rows
        // mean.
        return INSERT_FILES_TO_DISCOVER_COLS;
    }

    /**
     * Life cycle and status are literals; the 13 placeholders after them are bound in this order
     * by setInsertFilesToDiscoverySqlParams, followed by the POSIX and policy columns.
     */
    private static final String INSERT_FILES_TO_DISCOVER_COLS = "( "
        + ManagedJobFilesTableColumn.LIFE_CYCLE + ", "
        + ManagedJobFilesTableColumn.STATUS + ", "
        + ManagedJobFilesTableColumn.INITIAL_LIST + ", "               //1
        + ManagedJobFilesTableColumn.RECORD_ID + ", "                  //2
        + ManagedJobFilesTableColumn.RECORD_TYPE + ", "                //3
        + ManagedJobFilesTableColumn.SOURCE_PATH + ", "                //4
        + ManagedJobFilesTableColumn.SOURCE_VERSION + ", "             //5
        + ManagedJobFilesTableColumn.PARENT_RECORD_ID + ", "           //6
        + ManagedJobFilesTableColumn.SIZE + ", "                       //7
        + CopyJobFilesTableColumn.SOURCE_PROFILE_NAME + ", "           //8
        + CopyJobFilesTableColumn.TARGET_PROFILE_NAME + ", "           //9
        + CopyJobFilesTableColumn.TARGET_PATH + ", "                   //10
        + CopyJobFilesTableColumn.SOURCE_SYMLINK_TARGET + ", "         //11
        + CopyJobFilesTableColumn.SOURCE_UID + ", "                    //12-15
        + CopyJobFilesTableColumn.SOURCE_GID + ", "
        + CopyJobFilesTableColumn.SOURCE_FILE_MODE + ", "
        + CopyJobFilesTableColumn.SOURCE_DIR_MODE + ", "
        + CopyJobFilesTableColumn.SOURCE_INDEX + ", "                  //16-24
        + CopyJobFilesTableColumn.SOURCE_SHRED + ", "
        + CopyJobFilesTableColumn.SOURCE_HOLD + ", "
        + CopyJobFilesTableColumn.SOURCE_RETENTION + ", "
        + CopyJobFilesTableColumn.SOURCE_CUSTOM_METADATA + ", "
        + CopyJobFilesTableColumn.SOURCE_CUSTOM_METADATA_FORM + ", "
        + CopyJobFilesTableColumn.SOURCE_OWNER + ", "
        + CopyJobFilesTableColumn.SOURCE_ACL + ", "
        + CopyJobFilesTableColumn.SOURCE_ACL_FORM
        + " ) values ( "
        + FileLifeCycle.READY_TO_FIND.ordinal() + ", "
        + FileStatus.NONE.ordinal() + ", "
        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Files-table names of the copied metadata are the details-table names with this prefix, so
     * readPosix can serve both tables, e.g. UID becomes SOURCE_UID.
     */
    private static final String SOURCE_PREFIX = "SOURCE_";

    @Override
    protected void setInsertFilesToDiscoverySqlParams(ArcProcessFile file, PreparedStatement preparedStatement,
                                                      boolean isInitialList, long id, int pathDepth) throws SQLException {
        // Only ArcCopyFile instances fit this schema; any other ArcProcessFile throws
        // ClassCastException here.
        ArcCopyFile copyFile = (ArcCopyFile) file;
        preparedStatement.setInt(1, DatabaseResourceManager.boolToDbValue(isInitialList));
        preparedStatement.setLong(2, id);

        // Tests run directory, file, symlink in that order, so the first true test wins and an
        // entry matching none is stored as UNKNOWN; readArcProcessFile turns the ordinal back into
        // a FileType.
        int fileObjectType = FileType.UNKNOWN.ordinal();
        if (file.isDirectory()) {
            fileObjectType = FileType.DIRECTORY.ordinal();
        } else if (file.isFile()) {
            fileObjectType = FileType.FILE.ordinal();
        } else if (file.isSymlink()) {
            fileObjectType = FileType.SYMLINK.ordinal();
        }
        preparedStatement.setInt(3, fileObjectType);
        preparedStatement.setString(4, file.getSourcePath());
        // A missing version is stored as 0, which readArcProcessFile treats as "not a version".
        Long version = file.getSourceVersion();
        preparedStatement.setLong(5, (version == null) ? 0 : version);
        preparedStatement.setLong(6, file.getParentDatabaseRecordId());
        preparedStatement.setLong(7, file.getSize());
        // Profiles are stored by name, and a missing profile as NULL.
        preparedStatement.setString(8, (file.getSourceProfile() == null) ? null : file.getSourceProfile().getName());
        preparedStatement.setString(9, (copyFile.getTargetProfile() == null) ? null : copyFile.getTargetProfile().getName());
        preparedStatement.setString(10, copyFile.getTargetPath());
        FileMetadata sourceMetadata = file.getSourceFile().getMetadata();
        // Only the symlink target comes from the source file's own metadata; the POSIX and policy
        // values below come from the copy's ingestion metadata.
        preparedStatement.setString(11, (sourceMetadata == null) ? null : sourceMetadata.getSymlinkTarget());
        // setPosixParams binds 12 to 15 and returns 16, where setPolicyParams binds its nine
        // values, ending at placeholder 24.
        int idx = ManagedJobsSchema.setPosixParams(preparedStatement, 12, copyFile.getIngestionMetadata());
        ManagedJobsSchema.setPolicyParams(preparedStatement, idx, copyFile.getIngestionMetadata());
    }

    @Override
    protected ArcProcessFile readArcProcessFile(ResultSet rs) throws SQLException {
        String sourcePath = rs.getString(ManagedJobFilesTableColumn.SOURCE_PATH.toString());
        long version = rs.getLong(ManagedJobFilesTableColumn.SOURCE_VERSION.toString());
        int recordTypeOrdinalValue = rs.getInt(ManagedJobFilesTableColumn.RECORD_TYPE.toString());

        // RECORD_TYPE holds the FileType ordinal written at insert, so it indexes values()
        // directly.
        FileMetadata metadata = new FileMetadata(FileType.values()[recordTypeOrdinalValue]);
        if (version > 0) {
            metadata.setIsVersion(true);
            metadata.setVersionNumber(version);
        }
        metadata.setSymlinkTarget(rs.getString(CopyJobFilesTableColumn.SOURCE_SYMLINK_TARGET.toString()));
        // The source file takes the schema's source profile, not the row's SOURCE_PROFILE_NAME
        // column.
        ArcMoverFile sourceFile = ArcMoverFile.getFileInstance(getSourceProfile(), sourcePath, metadata);
        sourceFile.setSize(rs.getLong(ManagedJobFilesTableColumn.SIZE.toString()));

        // Ingestion metadata starts empty and is filled from the SOURCE_ columns; a NULL column
        // gives a null value or leaves that part unset.
        FileMetadata ingestionMetadata = new FileMetadata();
        ManagedJobsSchema.readPosix(rs, SOURCE_PREFIX, ingestionMetadata);
        ManagedJobsSchema.readPolicy(rs, SOURCE_PREFIX, ingestionMetadata);

        // targetProfile must already be resolved here; a null one is passed on as it is.
        ArcCopyFile copyFile = new ArcCopyFile(sourceFile, targetProfile,
            rs.getString(CopyJobFilesTableColumn.TARGET_PATH.toString()), ingestionMetadata);
        copyFile.setDatabaseRecordId(rs.getLong(ManagedJobFilesTableColumn.RECORD_ID.toString()));
        copyFile.setParentDatabaseRecordId(rs.getLong(ManagedJobFilesTableColumn.PARENT_RECORD_ID.toString()));
        // Only a stored value converting to true marks the file as part of the initial list; NULL
        // or false leaves the flag unset.
        Boolean isInInitialList = DatabaseResourceManager.dbValToBoolean(ManagedJobsSchema.getInteger(rs, ManagedJobFilesTableColumn.INITIAL_LIST.toString()));
        if (isInInitialList != null && isInInitialList) {
            copyFile.setIsPartOfInitList();
        }
        return copyFile;
    }
}
