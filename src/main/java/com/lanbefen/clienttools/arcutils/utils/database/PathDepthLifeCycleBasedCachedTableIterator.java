package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.impl.jobs.FileStatus;

import java.sql.SQLException;

/**
 * Subclass which additionally uses PATH_DEPTH column to query database records
 */
public abstract class PathDepthLifeCycleBasedCachedTableIterator<E> extends LifeCycleBasedCachedTableIterator<E>
{
	
	
	/**
	 * Selects rows in lifeCycleToFetch with STATUS NONE at exactly pathDepth. The update moves a
	 * fetched row, by RECORD_ID, to lifeCycleToSet.
	 */
	public PathDepthLifeCycleBasedCachedTableIterator(String tablename, String selectCols, FileLifeCycle lifeCycleToFetch,
												  FileLifeCycle lifeCycleToSet, int batchSize, int pathDepth) throws SQLException
	{
		super(batchSize);
		
		// The Derby index hint is an SQL comment. It must end with a newline, or the WHERE clause
		// would become part of the comment.
		this.selectSql = new StringBuilder("SELECT ")
			.append(selectCols)
			.append(" FROM ")
			.append(tablename)
			//use index when selecting
			.append(" --DERBY-PROPERTIES index=")
			.append("LIFE_CYCLE_STATUS_PATH_DEPTH_INDEX")
			.append("\n")			//derby-properties index on its own line
			.append(" WHERE ")
			.append(ManagedJobFilesTableColumn.LIFE_CYCLE.toString())
			.append(" = ")
			.append(lifeCycleToFetch.ordinal())
			.append(" AND ")
			.append(ManagedJobFilesTableColumn.STATUS.toString())
			.append(" = ")
			.append(FileStatus.NONE.ordinal())
			.append(" AND ")
			.append(DeleteJobFilesTableColumn.PATH_DEPTH.toString())
			.append(" = ").append(pathDepth)
			.toString();
		
		// This SQL is built once, so updateMethod must hold its final value here. Later changes do
		// not alter the WHERE clause.
		this.updateSql = "UPDATE " + tablename +
			" SET " + ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToSet.ordinal() +
			" WHERE " +
			//LIFE_CYCLE and STATUS are only part of the where clause when updateMethod is INDEX_COLS
			((updateMethod == UpdateMethod.INDEX_COLS) ? 
				ManagedJobFilesTableColumn.LIFE_CYCLE.toString() + " = " + lifeCycleToFetch.ordinal() + " AND " +
				ManagedJobFilesTableColumn.STATUS.toString() + " = " + FileStatus.NONE.ordinal() + " AND " :
				"") +
			"RECORD_ID = ?";
	}
	
}
