package com.lanbefen.clienttools.arcutils.utils;

/**
 * Parses POSIX user and group ids.
 */
public class UidGidUtil {

    /**
     * Largest id a 32-bit unsigned uid or gid can hold.
     */
    public static final long MAX_ID = 4294967295L;

    private UidGidUtil() {
    }

    /**
     * Surrounding blanks are ignored. Null, non-numeric, negative or too large values throw
     * NumberFormatException.
     */
    public static Long validateId(String id) throws NumberFormatException {
        if (id == null) {
            throw new NumberFormatException("null id");
        }
        long value = Long.parseLong(id.trim());
        if (value < 0 || value > MAX_ID) {
            throw new NumberFormatException("Id out of range 0-" + MAX_ID + ": " + id);
        }
        return value;
    }
}
