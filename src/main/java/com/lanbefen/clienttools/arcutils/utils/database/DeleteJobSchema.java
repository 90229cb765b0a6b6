/*
 * Supplies the delete-job specifics to the ManagedJobSchema base: extra file-table column
 * definitions, the insert statement and parameter binding for newly discovered files, the mapping
 * of a files-table row back into an ArcDeleteFile, and an extra index created right after the base
 * files table. Discovered rows enter with life cycle READY_TO_FIND and status NONE written as SQL
 * literals, so each insert binds only six values.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;
import com.lanbefen.clienttools.arcutils.model.ArcDeleteFile;
import com.lanbefen.clienttools.arcutils.model.ArcMoverFile;
import com.lanbefen.clienttools.arcutils.model.ArcProcessFile;
import com.lanbefen.clienttools.arcutils.model.FileMetadata;
import com.lanbefen.clienttools.arcutils.model.FileType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Each instance of this object corresponds to a specific delete job.
 * This class defines the schema for the database tables that correspond to a
 * delete job.
 */
public class DeleteJobSchema extends ManagedJobSchema {

	public DeleteJobSchema(long jobId) {
		super(jobId);
	}

	@Override
	protected String getExtraFileDataColumns() {
		return DeleteJobFilesTableColumn.getColumnDefinitions();
	}

	@Override
	protected String getInsertFilesToDiscoverSqlCols() {
		return INSERT_FILES_TO_DISCOVER_COLS;
	}

	/**
	 * Eight columns but only six placeholders: the first two values are fixed ordinals, so
	 * parameter 1 is INITIAL_LIST and parameter 6 is PATH_DEPTH.
	 */
	private static final String INSERT_FILES_TO_DISCOVER_COLS = "( "
		+ ManagedJobFilesTableColumn.LIFE_CYCLE + ", "//1
		+ ManagedJobFilesTableColumn.STATUS + ", "//2
		+ ManagedJobFilesTableColumn.INITIAL_LIST + ", "//3
		+ ManagedJobFilesTableColumn.RECORD_ID + ", "//4
		+ ManagedJobFilesTableColumn.RECORD_TYPE + ", "//5
		+ ManagedJobFilesTableColumn.SOURCE_PATH + ", "//6
		+ ManagedJobFilesTableColumn.PARENT_RECORD_ID + ", "//7
		+ DeleteJobFilesTableColumn.PATH_DEPTH
		+ " ) values ( "
		+ FileLifeCycle.READY_TO_FIND.ordinal() + ", "
		+ FileStatus.NONE.ordinal() + ", "
		+ "?, ?, ?, ?, ?, ?)";


	@Override
	protected void setInsertFilesToDiscoverySqlParams(ArcProcessFile file,
			PreparedStatement preparedStatement,
			boolean isInitialList,
			long id,
			int pathDepth)
		throws SQLException {

		// Parameter indexes follow the placeholders, not the column list: 1 initial list, 2 record
		// id, 3 type, 4 source path, 5 parent record id, 6 path depth.
		preparedStatement.setInt(1, DatabaseResourceManager.boolToDbValue(isInitialList));
		preparedStatement.setLong(2, id);
		// The tests run in the order directory, file, symlink, and the first match wins; if none
		// matches, UNKNOWN is stored. readSourceFile later indexes FileType.values() with this
		// ordinal.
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
		preparedStatement.setLong(5, file.getParentDatabaseRecordId());
		preparedStatement.setInt(6, pathDepth);
    }

	@Override
	public ArcProcessFile readArcProcessFile(ResultSet rs) throws SQLException {
		ArcMoverFile sourceFile = readSourceFile(rs);

		ArcDeleteFile deleteFile = new ArcDeleteFile(sourceFile);
		int recordId = rs.getInt(ManagedJobFilesTableColumn.RECORD_ID.toString());
		deleteFile.setDatabaseRecordId(recordId);
		int parentRecordId = rs.getInt(ManagedJobFilesTableColumn.PARENT_RECORD_ID.toString());
		deleteFile.setParentDatabaseRecordId(parentRecordId);
		// Read via getObject so a NULL column reaches dbValToBoolean as null rather than 0; only a
		// non-null true marks the file as part of the initial list.
		Boolean isInInitialList = DatabaseResourceManager.dbValToBoolean((Integer) rs.getObject(ManagedJobFilesTableColumn.INITIAL_LIST.toString()));
		if (isInInitialList != null && isInInitialList) {
			deleteFile.setIsPartOfInitList();
		}
		return deleteFile;
	}

	private ArcMoverFile readSourceFile(ResultSet rs) throws SQLException {
		String sourcePath = rs.getString(ManagedJobFilesTableColumn.SOURCE_PATH.toString());
		int recordTypeOrdinalValue = rs.getInt(ManagedJobFilesTableColumn.RECORD_TYPE.toString());
		// Reverses the ordinal stored on insert, e.g. a directory saved as
		// FileType.DIRECTORY.ordinal() comes back as DIRECTORY; a stored value outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		FileMetadata metadata = new FileMetadata(FileType.values()[recordTypeOrdinalValue]);
		return ArcMoverFile.getFileInstance(this.getSourceProfile(), sourcePath, metadata);
	}

	@Override
	protected void createFilesTable(Statement stmt) throws SQLException {
		// The base table has to exist before the index on it can be created.
		super.createFilesTable(stmt);

		//TODO: Consider including the file type in a separate index that is independent of directories so that queries contrained on
		//type==file for example will not be forced to check b-tree leaf rows where type !=file.
		String dirDepthIndexSql = "CREATE INDEX LIFE_CYCLE_STATUS_PATH_DEPTH_INDEX ON "
			+ qualifiedFilesTableName + " ("
			+ ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + ", "
			+ ManagedJobFilesTableColumn.STATUS + ", "
			+ DeleteJobFilesTableColumn.PATH_DEPTH + ")";
		// A composite index on life cycle, status and path depth lets lookups filtered on the
		// first two narrow by depth within the same index.
		DBUtils.executeUpdate(stmt, dirDepthIndexSql);
	}

}
