/*
 * Unchecked exception that carries an error message together with the exception that caused it.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

public class BadElementException extends RuntimeException
{
    public BadElementException(String errMsg, Exception rootCause)
    {
        super(errMsg, rootCause);
    }
}
