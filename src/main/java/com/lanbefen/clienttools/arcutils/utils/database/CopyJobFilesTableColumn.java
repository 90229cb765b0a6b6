package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Extra columns of the job files table used by copy jobs: the target of each file and the
 * metadata to apply to it. SOURCE_OWNER to SOURCE_ACL_FORM were added in schema version 3 and
 * SOURCE_SYMLINK_TARGET in version 4, so they must stay last and in this order.
 */
public enum CopyJobFilesTableColumn
{
    SOURCE_PROFILE_NAME( DatabaseDataType.VARCHAR, 100 ),
    TARGET_PROFILE_NAME( DatabaseDataType.VARCHAR, 100 ),
    TARGET_PATH( DatabaseDataType.VARCHAR, 4096 ),
    SOURCE_UID( DatabaseDataType.BIGINT ),
    SOURCE_GID( DatabaseDataType.BIGINT ),
    SOURCE_FILE_MODE( DatabaseDataType.INT ),
    SOURCE_DIR_MODE( DatabaseDataType.INT ),
    SOURCE_SHRED( DatabaseDataType.SMALLINT ),
    SOURCE_RETENTION( DatabaseDataType.VARCHAR, 50 ),
    SOURCE_INDEX( DatabaseDataType.SMALLINT ),
    SOURCE_HOLD( DatabaseDataType.SMALLINT ),
    SOURCE_CUSTOM_METADATA( DatabaseDataType.VARCHAR, 32672 ),
    SOURCE_CUSTOM_METADATA_FORM( DatabaseDataType.VARCHAR, 1 ),
    SOURCE_OWNER( DatabaseDataType.VARCHAR, 4096 ),
    SOURCE_ACL( DatabaseDataType.VARCHAR, 32672 ),
    SOURCE_ACL_FORM( DatabaseDataType.VARCHAR, 1 ),
    SOURCE_SYMLINK_TARGET( DatabaseDataType.VARCHAR, 4096 );

    private final String dataTypeString;
    private DatabaseDataType dataTypeEnum;

    private CopyJobFilesTableColumn( DatabaseDataType dataType )
    {
        this( dataType, null );
    }

    private CopyJobFilesTableColumn( DatabaseDataType dataType, Integer colSize )
    {
        dataTypeEnum = dataType;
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

    /**
     * Every definition ends with ", ", including the last.
     */
    public static String getColumnDefinitions()
    {
        StringBuilder sb = new StringBuilder();
        for ( CopyJobFilesTableColumn column : CopyJobFilesTableColumn.values() )
        {
            sb.append( column.getColumnName() ).append( " " ).append( column.getDataTypeString() ).append( ", " );
        }
        return sb.toString();
    }
}
