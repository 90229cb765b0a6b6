package com.lanbefen.clienttools.arcutils.utils.net;

import java.util.ArrayList;
import java.util.List;

public class NetUtils {

    private NetUtils() {
    }

    /**
     * Splits "a, b,,c" into [a, b, c]. Null or blank input gives an empty list.
     */
    public static List<String> parseIpCsv(String csv) {
        List<String> result = new ArrayList<String>();
        if (csv == null) {
            return result;
        }
        for (String ip : csv.split(",")) {
            ip = ip.trim();
            if (ip.length() > 0) {
                result.add(ip);
            }
        }
        return result;
    }
}
