/*
 * Set-metadata specialization of the managed job schema that adds no extra file columns and stores
 * discovered files as READY_TO_FIND with status NONE. The insert column list and
 * setInsertFilesToDiscoverySqlParams must agree on parameter order: initial-list flag, record id,
 * record type, path, version, parent id. readArcProcessFile reverses that mapping by column name,
 * rebuilding the source file through readSourceFile and wrapping it in an ArcSetMetadataFile.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.ArcSetMetadataFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;
import com.lanbefen.clienttools.arcutils.profile.AbstractProfileBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SetMetadataJobSchema extends ManagedJobSchema {
    public SetMetadataJobSchema(long jobId) {
        super(jobId);
    }

    /**
     * The empty string means the files table has only the base managed job columns.
     */
    @Override
    protected String getExtraFileDataColumns() {
        return "";
    }

    @Override
    protected String getInsertFilesToDiscoverSqlCols() {
        return INSERT_FILES_TO_DISCOVER_COLS;
    }

    /**
     * LIFE_CYCLE and STATUS are literal values in the SQL, so only six placeholders remain, bound
     * as parameters 1 to 6 below.
     */
    private static final String INSERT_FILES_TO_DISCOVER_COLS =
            "( " +
                    ManagedJobFilesTableColumn.LIFE_CYCLE + ", " +
                    ManagedJobFilesTableColumn.STATUS + ", " +
                    ManagedJobFilesTableColumn.INITIAL_LIST + ", " +
                    ManagedJobFilesTableColumn.RECORD_ID + ", " +
                    ManagedJobFilesTableColumn.RECORD_TYPE + ", " +
                    ManagedJobFilesTableColumn.SOURCE_PATH + ", " +
                    ManagedJobFilesTableColumn.SOURCE_VERSION + ", " +
                    ManagedJobFilesTableColumn.PARENT_RECORD_ID +
                    " ) values ( " +
                    FileLifeCycle.READY_TO_FIND.ordinal() + ", " +
                    FileStatus.NONE.ordinal() + ", ?, ?, ?, ?, ?, ?)";

    @Override
    protected void setInsertFilesToDiscoverySqlParams(ArcProcessFile file, PreparedStatement preparedStatement,
                                                      boolean isInitialList, long id, int pathDepth) throws SQLException {

        preparedStatement.setInt(1, DatabaseResourceManager.boolToDbValue(isInitialList));
        preparedStatement.setLong(2, id);

        // The checks run directory, file, symlink in that order, so the first match wins, and a
        // file matching none is stored as UNKNOWN.
        int fileObjectType = FileType.UNKNOWN.ordinal();
        if (file.isDirectory()) {
            fileObjectType = FileType.DIRECTORY.ordinal();
        } else if (file.isFile()) {
            fileObjectType = FileType.FILE.ordinal();
        } else if (file.isSymlink()) {
            fileObjectType = FileType.SYMLINK.ordinal();
        }

        // A null version is stored as 0, which readSourceFile treats as not a version because it
        // requires a value above 0.
        Long version = file.getSourceVersion();
        if (version == null) {
            version = Long.valueOf(0);
        }

        preparedStatement.setInt(3, fileObjectType);
        preparedStatement.setString(4, file.getSourcePath());
        preparedStatement.setLong(5, version);
        preparedStatement.setLong(6, file.getParentDatabaseRecordId());
    }

    @Override
    protected ArcProcessFile readArcProcessFile(ResultSet rs) throws SQLException {

        ArcMoverFile sourceFile = readSourceFile(getSourceProfile(), rs);
        ArcSetMetadataFile arcFile = new ArcSetMetadataFile(sourceFile);

        int recordId = rs.getInt(ManagedJobFilesTableColumn.RECORD_ID.toString());
        arcFile.setDatabaseRecordId(recordId);
        int parentRecordId = rs.getInt(ManagedJobFilesTableColumn.PARENT_RECORD_ID.toString());
        arcFile.setParentDatabaseRecordId(parentRecordId);

        // Reading through getObject keeps a SQL NULL as null instead of 0; a null or false flag
        // leaves the file outside the initial list.
        Boolean isInInitialList = DatabaseResourceManager.dbValToBoolean((Integer) rs.getObject(ManagedJobFilesTableColumn.INITIAL_LIST.toString()));
        if (isInInitialList != null && isInInitialList) {
            arcFile.setIsPartOfInitList();
        }

        return arcFile;
    }

    private ArcMoverFile readSourceFile(AbstractProfileBase sourceProfile, ResultSet rs) throws SQLException {

        String sourcePath = rs.getString(ManagedJobFilesTableColumn.SOURCE_PATH.toString());
        // getLong returns 0 for a SQL NULL, so the null check below never fires and 0 means a
        // non-versioned file.
        Long version = rs.getLong(ManagedJobFilesTableColumn.SOURCE_VERSION.toString());
        int recordTypeOrdinalValue = rs.getInt(ManagedJobFilesTableColumn.RECORD_TYPE.toString());

        // RECORD_TYPE holds the FileType ordinal written at insert, so reordering FileType would
        // misread rows already stored.
        FileMetadata metadata = new FileMetadata(FileType.values()[recordTypeOrdinalValue]);
        if (version != null && version > 0) {
            metadata.setIsVersion(true);
            metadata.setVersionNumber(version);
        }

        return ArcMoverFile.getFileInstance(sourceProfile, sourcePath, metadata);
    }


}
