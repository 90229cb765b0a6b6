package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Derby column types used by the table column enums. The constant names are the SQL keywords.
 */
public enum DatabaseDataType
{
    BIGINT,
    VARCHAR,
    SMALLINT,
    INT;
}
