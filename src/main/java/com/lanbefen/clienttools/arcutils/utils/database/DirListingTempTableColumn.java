/*
 * Describes a table with a single PATH column of up to 4096 characters, in the same shape as the
 * other column enums: type text built once per constant, plus helpers for the column definitions
 * and a primary key on PATH, which keeps each path to one row.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

public enum DirListingTempTableColumn
{
    PATH(DatabaseDataType.VARCHAR, 4096);

    private final String dataTypeString;

    private DatabaseDataType dataTypeEnum;


    DirListingTempTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    DirListingTempTableColumn(DatabaseDataType dataType, Integer colSize) {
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
        return "primary key(" + PATH.toString() + ")";
    }

    /**
     *
     * @return all the columns with datatype specifications and a comma separator
     */
    public static String getColumnDefinitions() {
        // With PATH as the only constant the loop runs once, yielding "PATH ", its type text with
        // "(4096)", and a trailing ", ".
        StringBuilder sb = new StringBuilder();
        for (DirListingTempTableColumn column : values()) {
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            sb.append(", ");
        }
        return sb.toString();
    }

}
