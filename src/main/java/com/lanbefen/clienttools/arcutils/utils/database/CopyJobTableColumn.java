package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Columns of the copy_job_details table, one row per copy job keyed by JOB_ID. Declaration order
 * is the column order of a new table; OWNER to IGNORE_CONFLICTS were added in schema version 3
 * and must stay last.
 */
public enum CopyJobTableColumn
{
    JOB_ID(DatabaseDataType.BIGINT),
    TARGET_PROFILE_NAME(DatabaseDataType.VARCHAR, 100),
    TARGET_PATH(DatabaseDataType.VARCHAR, 4096),
    UID(DatabaseDataType.BIGINT),
    GID(DatabaseDataType.BIGINT),
    FILE_MODE(DatabaseDataType.INT),
    DIR_MODE(DatabaseDataType.INT),
    INDEX(DatabaseDataType.SMALLINT),
    SHRED(DatabaseDataType.SMALLINT),
    HOLD(DatabaseDataType.SMALLINT),
    RETENTION(DatabaseDataType.VARCHAR, 50),
    CUSTOM_METADATA(DatabaseDataType.VARCHAR, 32672),
    CUSTOM_METADATA_FORM(DatabaseDataType.VARCHAR, 1),
    OWNER(DatabaseDataType.VARCHAR, 4096),
    ACL(DatabaseDataType.VARCHAR, 32672),
    ACL_FORM(DatabaseDataType.VARCHAR, 1),
    IGNORE_CONFLICTS(DatabaseDataType.SMALLINT);

    private final String dataTypeString;
    private DatabaseDataType dataTypeEnum;

    CopyJobTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    CopyJobTableColumn(DatabaseDataType dataType, Integer colSize) {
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

    public static String getPrimaryKeyString() {
        return "primary key(" + JOB_ID.toString() + ")";
    }

    /**
     * Every entry, the last included, ends in ", ", so a clause such as the primary key must
     * follow.
     */
    public static String getColumnDefinitions() {
        StringBuilder sb = new StringBuilder();
        for (CopyJobTableColumn column : values()) {
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            sb.append(", ");
        }
        return sb.toString();
    }
}
