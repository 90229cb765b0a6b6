/*
 * Describes each column of the managed_jobs table by its SQL type string and whether it is unique,
 * and builds the column list and primary key clause for that table's definition. The order of the
 * constants is the order of the columns in getColumnDefinitions.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

import com.lanbefen.clienttools.arcutils.api.jobs.ManagedJob;

/**
 * Represents the columns in the managed_jobs database table
 */
public enum ManagedJobTableColumn
{
	JOB_ID(DatabaseDataType.BIGINT),
	/**
	 * JOB_NAME is the only column created with the unique flag. Its length comes from
	 * ManagedJob.MAXIMUM_JOB_NAME_LENGTH.
	 */
	JOB_NAME(DatabaseDataType.VARCHAR, ManagedJob.MAXIMUM_JOB_NAME_LENGTH, true),
	JOB_TYPE(DatabaseDataType.SMALLINT),
	IS_NAME_USER_DEFINED(DatabaseDataType.SMALLINT),
	JOB_STATUS(DatabaseDataType.SMALLINT),
	SOURCE_PROFILE_NAME(DatabaseDataType.VARCHAR, 100),
	SOURCE_PATH(DatabaseDataType.VARCHAR, 4096),
	IMPORT_FILE(DatabaseDataType.VARCHAR, 4096),
	LOW_LOAD_ENABLED(DatabaseDataType.SMALLINT),
	LOW_LOAD_END_TIME(DatabaseDataType.BIGINT),
	LOW_LOAD_MAX_CONN(DatabaseDataType.INT),
	LOW_LOAD_MAX_CONN_PER_NODE(DatabaseDataType.INT),
	LOW_LOAD_START_TIME(DatabaseDataType.BIGINT),
	MAX_CONN_FILE_SYSTEM(DatabaseDataType.INT),
	NORM_LOAD_MAX_CONN(DatabaseDataType.INT),
	NORM_LOAD_MAX_CONN_PER_NODE(DatabaseDataType.INT),
	START_TIME(DatabaseDataType.BIGINT),
	END_TIME(DatabaseDataType.BIGINT),
	RUN_TIME(DatabaseDataType.BIGINT),
	MAX_RECORD_ID(DatabaseDataType.BIGINT),
	DISCOVERED_OBJ_CNT(DatabaseDataType.BIGINT),
	TOTAL_OBJ_CNT(DatabaseDataType.BIGINT),
	TOTAL_OBJ_SIZE(DatabaseDataType.BIGINT),
	SUCCESS_OBJ_CNT(DatabaseDataType.BIGINT),
	SUCCESS_OBJ_SIZE(DatabaseDataType.BIGINT),
	FAIL_OBJ_CNT(DatabaseDataType.BIGINT),
	FAIL_OBJ_SIZE(DatabaseDataType.BIGINT),
	FAIL_DIR_CNT(DatabaseDataType.BIGINT),
	IS_FIND_COMPLETE(DatabaseDataType.SMALLINT),
	MAX_PATH_DEPTH(DatabaseDataType.INT);
	
	private final String dataTypeString;
	private DatabaseDataType dataTypeEnum;
	private boolean isColumnUnique;
	
	private ManagedJobTableColumn(DatabaseDataType dataType)
	{
		this(dataType, null);
	}
	
	private ManagedJobTableColumn(DatabaseDataType dataType, Integer colSize)
	{
		this(dataType, colSize, false);
	}
	
	/**
	 * The type string is the data type's string form, with the size in parentheses when a size is
	 * given. For example, SOURCE_PATH becomes the VARCHAR string followed by "(4096)". A null size
	 * adds nothing.
	 */
	private ManagedJobTableColumn(DatabaseDataType dataType, Integer colSize, boolean isColumnUnique)
	{
		this.isColumnUnique = isColumnUnique;
		this.dataTypeEnum = dataType;
		StringBuilder sb = new StringBuilder(dataType.toString());
		
		if (colSize != null)
		{
			sb.append("(").append(colSize).append(")");
		}
		
		this.dataTypeString = sb.toString();
	}
	
	/**
	 * The column name is the constant's own name, because this enum does not override toString.
	 */
	public String getColumnName()
	{
		return this.toString();
	}
	
	public String getDataTypeString()
	{
		return this.dataTypeString;
	}
	
	public DatabaseDataType getDataTypeEnum()
	{
		return this.dataTypeEnum;
	}
	
	public boolean isUnique()
	{
		return this.isColumnUnique;
	}
	
	/**
	 * Keys the table on JOB_ID alone.
	 */
	public static String getPrimaryKeyString()
	{
		return "primary key(" + JOB_ID.toString() + ")";
	}
	
	/**
	 * Each column is written as name, type string and an optional " unique", and each one ends
	 * with ", ", including the last. The caller has to append something after it, such as
	 * getPrimaryKeyString, for the statement to be complete.
	 */
	public static String getColumnDefinitions()
	{
		StringBuilder sb = new StringBuilder();
		
		for (ManagedJobTableColumn column : ManagedJobTableColumn.values())
		{
			sb.append(column.getColumnName());
			sb.append(" ");
			sb.append(column.getDataTypeString());
			
			if (column.isUnique())
			{
				sb.append(" unique");
			}
			
			sb.append(", ");
		}
		
		return sb.toString();
	}
}
