/*
 * Describes the source metadata columns of a set-metadata job's files table, each carrying a SQL
 * type string built once when the enum constant is created. getColumnDefinitions joins every
 * constant, in declaration order, into a definition fragment for table creation.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

public enum SetMetadataJobFilesTableColumn {

    SOURCE_SHRED(DatabaseDataType.SMALLINT),
    SOURCE_RETENTION(DatabaseDataType.VARCHAR, 50),
    SOURCE_INDEX(DatabaseDataType.SMALLINT),
    SOURCE_HOLD(DatabaseDataType.SMALLINT),
    SOURCE_CUSTOM_METADATA(DatabaseDataType.VARCHAR, 32672),
    SOURCE_CUSTOM_METADATA_FORM(DatabaseDataType.VARCHAR, 1),
    SOURCE_OWNER(DatabaseDataType.VARCHAR, 4096),
    SOURCE_ACL(DatabaseDataType.VARCHAR, 32672),
    SOURCE_ACL_FORM(DatabaseDataType.VARCHAR, 1);

    private final String dataTypeString;
    private DatabaseDataType dataTypeEnum;

    /**
     * Without a size the type string is just the data type's toString, as for SMALLINT columns.
     */
    SetMetadataJobFilesTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    /**
     * A size is appended in parentheses, so SOURCE_OWNER gets its type text followed by "(4096)".
     */
    SetMetadataJobFilesTableColumn(DatabaseDataType dataType, Integer colSize) {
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
     * Every column, including the last, is followed by ", ", so the result needs more SQL after
     * it.
     */
    public static String getColumnDefinitions() {
        StringBuilder sb = new StringBuilder();
        for (SetMetadataJobFilesTableColumn column : SetMetadataJobFilesTableColumn.values()) {
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            sb.append(", ");
        }
        return sb.toString();
    }
}
