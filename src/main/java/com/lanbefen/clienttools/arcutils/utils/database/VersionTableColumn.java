/*
 * Describes the schema version table, which has the single INT column SCHEMA_VERSION, with an
 * optional unique flag per column. getColumnDefinitions builds its column definition text and
 * getPrimaryKeyString supplies no key clause.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

public enum VersionTableColumn {

    SCHEMA_VERSION(DatabaseDataType.INT);

    private final String dataTypeString;
    private DatabaseDataType dataTypeEnum;
    private boolean isColumnUnique;

    VersionTableColumn(DatabaseDataType dataType) {
        this(dataType, null);
    }

    /**
     * The constructors chain down to the three-argument form, defaulting the size to null and the
     * unique flag to false.
     */
    VersionTableColumn(DatabaseDataType dataType, Integer colSize) {
        this(dataType, colSize, false);
    }

    VersionTableColumn(DatabaseDataType dataType, Integer colSize, boolean isColumnUnique) {
        this.isColumnUnique = isColumnUnique;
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

    public boolean isUnique() {
        return isColumnUnique;
    }

    /**
     * The version table declares no primary key, so this is always empty.
     */
    public static String getPrimaryKeyString() {
        return "";
    }

    /**
     * The separator is written before every column except the first, so no trailing comma appears;
     * with the single column the result is "SCHEMA_VERSION " plus the INT type text, and " unique"
     * is added only when that column's flag is set.
     */
    public static String getColumnDefinitions() {
        StringBuilder sb = new StringBuilder();
        for (VersionTableColumn column : VersionTableColumn.values()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(column.getColumnName());
            sb.append(" ");
            sb.append(column.getDataTypeString());
            if (column.isUnique()) {
                sb.append(" unique");
            }
        }
        return sb.toString();
    }
}
