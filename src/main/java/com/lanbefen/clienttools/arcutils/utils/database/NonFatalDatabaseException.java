/*
 * Wraps a message and cause as a DatabaseException marked non-fatal by its type.
 */
package com.lanbefen.clienttools.arcutils.utils.database;

/**
 * Non-fatal database exception
 *
 */
public class NonFatalDatabaseException extends DatabaseException
{
	public NonFatalDatabaseException(String errMsg, Throwable t)
	{
		super(errMsg, t);
	}
}
