package com.lanbefen.clienttools.arcutils.utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Formatting helpers for lists, durations and byte counts.
 */
public class StringUtils {

    private static final String[] BYTE_UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

    private StringUtils() {
    }

    /**
     * Joins the values with "," and no spaces. Null or empty gives "".
     */
    public static String createCSV(List<String> values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * For example 90.4 gives "1 min 30 sec", 3725 gives "1 hr 2 min 5 sec" and 0.4 gives "0 sec".
     * Zero parts between the largest unit and seconds are left out.
     */
    public static String secondsToStringWithUnits(double seconds) {
        long total = Math.round(seconds);
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(" hr ");
        }
        if (minutes > 0) {
            sb.append(minutes).append(" min ");
        }
        if (secs > 0 || sb.length() == 0) {
            sb.append(secs).append(" sec");
        }
        return sb.toString().trim();
    }

    /**
     * Uses one decimal place at most, so 1536 gives "1.5 KB" and 100 gives "100 bytes".
     */
    public static String bytesToStringWithUnit(long bytes) {
        return bytesToStringWithUnit(bytes, new DecimalFormat("#,##0.#"));
    }

    /**
     * Divides by 1024 until the value is below 1024, then formats it with format.
     */
    public static String bytesToStringWithUnit(long bytes, DecimalFormat format) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return bytes + " " + BYTE_UNITS[0];
        }
        return format.format(value) + " " + BYTE_UNITS[unit];
    }
}
