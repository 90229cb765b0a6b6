package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Columns of the per-job files table. getColumnDefinitions emits them in declaration order.
 */
public enum ManagedJobFilesTableColumn
{
    // The ordering of this enum determines the column order at table creation, so it must be kept stable
    // to stay compatible with existing databases; otherwise columns must be added explicitly with "ALTER TABLE ... ADD COLUMN".
    RECORD_ID(DatabaseDataType.BIGINT),
    RECORD_TYPE(DatabaseDataType.INT),
    SOURCE_PATH(DatabaseDataType.VARCHAR, 4096),
	SOURCE_VERSION(DatabaseDataType.BIGINT),
	SIZE(DatabaseDataType.BIGINT),
	/**
	 * Holds the SMALLINT form of a boolean from DatabaseResourceManager.boolToDbValue.
	 */
	INITIAL_LIST(DatabaseDataType.SMALLINT),
    /**
     * STATUS and LIFE_CYCLE hold ordinals of FileStatus and FileLifeCycle, so reordering those
     * enums changes the meaning of stored rows.
     */
    STATUS(DatabaseDataType.SMALLINT),
    LIFE_CYCLE(DatabaseDataType.SMALLINT),
    INCLUDE_IN_INVENTORY(DatabaseDataType.SMALLINT),
    RETRIES(DatabaseDataType.INT),
	START_TIME(DatabaseDataType.BIGINT),
	END_TIME(DatabaseDataType.BIGINT),
	RUN_TIME_MS(DatabaseDataType.BIGINT),//TODO: Add rollup calc for these values
	/**
	 * 32672 is the largest VARCHAR length Derby accepts.
	 */
	EXCEPTION_MSG(DatabaseDataType.VARCHAR, 32672),
	
	DIR_LISTING_IN_PROGRESS(DatabaseDataType.SMALLINT),
	PARENT_RECORD_ID(DatabaseDataType.BIGINT),
    STATUS_CODE(DatabaseDataType.INT);

    private final String dataTypeString;

    private DatabaseDataType dataTypeEnum;


    ManagedJobFilesTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    /**
     * A null size gives the bare type string. SOURCE_PATH gives the type string followed by
     * "(4096)".
     */
    ManagedJobFilesTableColumn(DatabaseDataType dataType, Integer colSize) {
        dataTypeEnum = dataType;
        StringBuilder sb = new StringBuilder(dataType.toString());
        if (colSize != null) {
            sb.append("(").append(colSize).append(")");
        }
        this.dataTypeString = sb.toString();
    }

    public String getColumnName() {
        return this.toString();
    }

    public String getDataTypeString() {
        return this.dataTypeString;
    }

    public DatabaseDataType getDataTypeEnum() {
        return this.dataTypeEnum;
    }

    /**
     * RECORD_ID is the key, so record ids must be unique within a job's files table.
     */
    public static String getPrimaryKeyString() {
        return "primary key(" + RECORD_ID.toString() + ")";
    }

    /**
     *
     * @return all the columns with datatype specifications and a comma separator
     */
    public static String getColumnDefinitions() {
        // Each entry, including the last, ends in ", ", so a clause such as the primary key must
        // follow.
        StringBuilder sb = new StringBuilder();
        for (ManagedJobFilesTableColumn column : values()) {
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            sb.append(", ");
        }
        return sb.toString();
    }


}
