/*
 * Enumerates the columns of a delete-job table, each holding its SQL type text built once; the
 * static helpers turn the constants into a column-definition fragment and a primary key clause on
 * JOB_ID.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

public enum DeleteJobTableColumn
{
    JOB_ID(DatabaseDataType.BIGINT),
    OPERATION(DatabaseDataType.SMALLINT),
    REASON(DatabaseDataType.VARCHAR, 1024);

    private final String dataTypeString;

    private DatabaseDataType dataTypeEnum;


    DeleteJobTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    /**
     * The size is appended in parentheses only when given, so REASON's type text ends in "(1024)"
     * while JOB_ID and OPERATION carry the bare type.
     */
    DeleteJobTableColumn(DatabaseDataType dataType, Integer colSize) {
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
     *
     * @return all the columns with datatype specifications and a comma separator
     */
    public static String getColumnDefinitions() {
        // Each column, including the last, is followed by ", ", so the three constants give a
        // fragment that ends in a separator.
        StringBuilder sb = new StringBuilder();
        for (DeleteJobTableColumn column : values()) {
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            sb.append(", ");
        }
        return sb.toString();
    }

}
