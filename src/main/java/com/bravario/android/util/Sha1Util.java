/*
 * Computes an uppercase hex SHA-1 over the UTF-8 bytes of the first five strings, joined by an
 * optional one-character separator.
 */
package com.bravario.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
    private static final String logTag = "SAM" + Sha1Util.class.getSimpleName();
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();


    /**
     * Reads exactly elements 0 to 4: a shorter array throws ArrayIndexOutOfBoundsException and a
     * null element throws NullPointerException. ["a","b","c","d","e"] with '|' hashes "a|b|c|d|e";
     * a null separator joins them directly.
     */
    public static String sha1WithSeparator(String[] strings, Character separator) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] sepBuf = null;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        if (separator != null) {
            sepBuf = separator.toString().getBytes("UTF-8");
        }
        // The first pass only sizes the buffer; the second must add the same separators and bytes,
        // or the copies overrun or leave trailing zeros.
        int arraySize = 0;
        boolean first = true;
        for (int i = 0; i < 5; i++) {
            String str = strings[i];
            if (first) {
                first = false;
            } else if (sepBuf != null) {
                arraySize += sepBuf.length;
            }
            arraySize += str.getBytes("UTF-8").length;
        }
        byte[] buf = new byte[arraySize];
        first = true;
        int offset = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            String str = strings[i2];
            if (first) {
                first = false;
            } else if (sepBuf != null) {
                System.arraycopy(sepBuf, 0, buf, offset, sepBuf.length);
                offset += sepBuf.length;
            }
            byte[] strBuf = str.getBytes("UTF-8");
            System.arraycopy(strBuf, 0, buf, offset, strBuf.length);
            offset += strBuf.length;
        }
        messageDigest.update(buf, 0, buf.length);
        byte[] hash = messageDigest.digest();
        // A 20-byte digest gives 40 characters; masking with 255 makes byte -81 into 175, which
        // becomes "AF".
        char[] hexChars = new char[(hash.length * 2)];
        for (int i3 = 0; i3 < hash.length; i3++) {
            int v = hash[i3] & 255;
            hexChars[i3 * 2] = hexDigits[v >>> 4];
            hexChars[(i3 * 2) + 1] = hexDigits[v & 15];
        }
        return new String(hexChars);
    }
}
