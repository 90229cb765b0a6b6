package com.lanbefen.clienttools.arcutils.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Percent-encodes paths as RFC 2396 URI paths. The UTF-8 bytes of every character other than the
 * unreserved ones and "/" are written as %XX, so a space becomes %20 and '+' becomes %2B, which
 * URLDecoder turns back into the same text.
 */
public class RFC2396Encoder {

    private static final String UNRESERVED_MARKS = "-_.!~*'()";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private RFC2396Encoder() {
    }

    /**
     * Null gives null.
     */
    public static String encode(String path) throws UnsupportedEncodingException {
        if (path == null) {
            return null;
        }
        byte[] bytes = path.getBytes("UTF-8");
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int c = b & 0xff;
            if (isKept(c)) {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0f]);
            }
        }
        return sb.toString();
    }

    /**
     * Re-encodes a name that a server has already encoded, so it matches what encode produces.
     * %XX sequences are decoded first; '+' is taken literally, and a '%' not followed by two hex
     * digits is kept as a literal percent sign.
     */
    public static String fixEncoding(String encodedName) throws UnsupportedEncodingException {
        if (encodedName == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < encodedName.length()) {
            char c = encodedName.charAt(i);
            if (c == '%' && i + 2 < encodedName.length() && isHex(encodedName.charAt(i + 1)) && isHex(encodedName.charAt(i + 2))) {
                bytes.write(Integer.parseInt(encodedName.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < encodedName.length()) {
                    end++;
                }
                byte[] raw = encodedName.substring(i, end).getBytes("UTF-8");
                bytes.write(raw, 0, raw.length);
                i = end;
            }
        }
        return encode(new String(bytes.toByteArray(), "UTF-8"));
    }

    private static boolean isKept(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '/' || UNRESERVED_MARKS.indexOf(c) >= 0;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
