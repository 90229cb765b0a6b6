package com.lanbefen.clienttools.arcutils.utils;

import org.apache.commons.codec.binary.Base64;

// NOTE: Most methods very similiar to sun.misc.BASE64Encoder/Decoder.
// Could convert to use same format, if necessary (i.e. BASE64Encoder
// adds a line-feed...
//
public class Base64Utils {

    /**
     * encode a byte array
     * returns null, if null passed
     * see: sun.misc.BASE64Encoder
     */
    public static String encode(byte[] b) {
        String s = null;
        if (b != null) {
            // encodeBase64 returns the Base64 character octets, trimmed here
            s = new String(Base64.encodeBase64(b)).trim();
        }
        return s;
    }

    /** see: sun.misc.BASE64Decoder */
    public static byte[] decodeBuffer(String s) {

        byte[] ba = null;
        if (s != null) {
            // Get the base64 decoded byte array
            ba = Base64.decodeBase64(s.getBytes());
        }
        return ba;
    }
}
