/*
 * Unchecked exception that pairs an error message with the exception that caused it.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public class DirectoryListingXmlException extends RuntimeException
{
    public DirectoryListingXmlException(String errMsg, Exception rootCause)
    {
        super(errMsg, rootCause);
    }
}
