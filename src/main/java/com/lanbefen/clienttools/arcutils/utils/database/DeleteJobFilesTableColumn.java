/*
 * Describes the extra job-files table column used by delete jobs, pairing each constant's name
 * with its SQL type string for ALTER and CREATE statements.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Columns of the job files table used by delete jobs.
 */
public enum DeleteJobFilesTableColumn
{
    PATH_DEPTH( DatabaseDataType.INT );

    private final String dataTypeString;
    private DatabaseDataType dataTypeEnum;

    private DeleteJobFilesTableColumn( DatabaseDataType dataType )
    {
        this( dataType, null );
    }

    private DeleteJobFilesTableColumn( DatabaseDataType dataType, Integer colSize )
    {
        dataTypeEnum = dataType;
        // The type text is the data type's toString(), with "(n)" appended when a size is given;
        // PATH_DEPTH passes no size, so its text is the bare type.
        StringBuilder sb = new StringBuilder( dataType.toString() );
        if ( colSize != null )
        {
            sb.append( "(" ).append( colSize ).append( ")" );
        }
        dataTypeString = sb.toString();
    }

    public String getColumnName()
    {
        return toString();
    }

    public String getDataTypeString()
    {
        return dataTypeString;
    }

    public DatabaseDataType getDataTypeEnum()
    {
        return dataTypeEnum;
    }

    public static String getColumnDefinitions()
    {
        StringBuilder sb = new StringBuilder();
        for ( DeleteJobFilesTableColumn column : DeleteJobFilesTableColumn.values() )
        {
            // Each column, the last included, is followed by ", ", so one column gives "PATH_DEPTH
            // <type>, " and the caller must strip or follow the trailing comma.
            sb.append( column.getColumnName() ).append( " " ).append( column.getDataTypeString() ).append( ", " );
        }
        return sb.toString();
    }
}
