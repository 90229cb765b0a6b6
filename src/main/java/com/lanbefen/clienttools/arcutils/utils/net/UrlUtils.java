package com.lanbefen.clienttools.arcutils.utils.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Resolves spec against base. With an empty or null base, spec must be an absolute URL or a
     * local path, which becomes a file: URL.
     */
    public static URL makeURL(String base, String spec) throws MalformedURLException {
        if (base == null || base.length() == 0) {
            try {
                return new URL(spec);
            } catch (MalformedURLException e) {
                if (spec == null) {
                    throw e;
                }
                return new File(spec).toURI().toURL();
            }
        }
        return new URL(makeURL("", base), spec);
    }
}
