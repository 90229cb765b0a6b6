/*
 * Defines the columns of a per-job set-metadata settings table keyed by JOB_ID, each with a SQL
 * type string built when the enum constant is created. getColumnDefinitions and
 * getPrimaryKeyString produce the pieces of the table's creation statement.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

public enum SetMetadataJobTableColumn {

    JOB_ID(DatabaseDataType.BIGINT),
    INDEX(DatabaseDataType.SMALLINT),
    SHRED(DatabaseDataType.SMALLINT),
    HOLD(DatabaseDataType.SMALLINT),
    RETENTION(DatabaseDataType.VARCHAR, 50),
    CUSTOM_METADATA(DatabaseDataType.VARCHAR, 32672),
    CUSTOM_METADATA_FORM(DatabaseDataType.VARCHAR, 1),
    OWNER(DatabaseDataType.VARCHAR, 4096),
    ACL(DatabaseDataType.VARCHAR, 32672),
    ACL_FORM(DatabaseDataType.VARCHAR, 1);

    private final String dataTypeString;
    private DatabaseDataType dataTypeEnum;

    SetMetadataJobTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    /**
     * A size is appended in parentheses, so RETENTION gets its type text followed by "(50)", while
     * JOB_ID keeps the bare type.
     */
    SetMetadataJobTableColumn(DatabaseDataType dataType, Integer colSize) {
        this.dataTypeEnum = dataType;
        StringBuilder sb = new StringBuilder(dataType.toString());
        if (colSize != null) {
            sb.append("(").append(colSize).append(")");
        }
        this.dataTypeString = sb.toString();
    }

    public String getColumnName() {
        return toString();
    }

    public String getDataTypeString() {
        return dataTypeString;
    }

    public DatabaseDataType getDataTypeEnum() {
        return dataTypeEnum;
    }

    /**
     * Produces "primary key(JOB_ID)", naming the column by its enum name.
     */
    public static String getPrimaryKeyString() {
        return "primary key(" + JOB_ID.toString() + ")";
    }

    /**
     * Each definition ends with ", ", so the string must be followed by more SQL, such as the
     * primary key clause.
     */
    public static String getColumnDefinitions() {
        StringBuilder sb = new StringBuilder();
        for (SetMetadataJobTableColumn column : SetMetadataJobTableColumn.values()) {
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            sb.append(", ");
        }
        return sb.toString();
    }
}
