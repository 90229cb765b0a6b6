/*
 * Checked exception carrying the message for a rejected file list.
 */
package com.lanbefen.clienttools.arcutils.utils;

public class FileListParserException extends Exception {
    public FileListParserException(String message) {
        super(message);
    }
}
