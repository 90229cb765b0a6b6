package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Checked exception for failures reading or writing the job database.
 */
public class DatabaseException extends Exception
{
    public DatabaseException(String errMsg)
    {
        super(errMsg);
    }

    public DatabaseException(String errMsg, Throwable t)
    {
        super(errMsg, t);
    }
}
