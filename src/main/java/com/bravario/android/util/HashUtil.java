/*
 * Hashes a list of strings with SHA-1 and returns the digest as uppercase hex. hash first sums the
 * UTF-8 byte lengths to size one buffer, then copies each string with the separator only between
 * elements, and digests the buffer once. bytesToHex writes two characters per byte, high nibble
 * first.
 */
package com.bravario.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides SHA-1 hashing utilities.
 */
public class HashUtil {
  @SuppressWarnings("unused")
  private static final String TAG = "SAM"+HashUtil.class.getSimpleName();
  protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  public static String hash(String[] data, Character separator) throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    MessageDigest d = MessageDigest.getInstance("SHA-1");
    byte[] sep = null;
    // A null separator means the strings are joined with nothing between them.
    if ( separator != null )
      sep = separator.toString().getBytes("UTF-8");
    int bufSize = 0;
    int bufPos = 0;
    boolean first = true;
    // For ["a","bc"] with ',', the total is 1 + 1 + 2 = 4 bytes, laid out as "a,bc". A null
    // element throws NullPointerException.
    for ( final String datum : data ) {
      if ( first )
        first = false;
      else if ( sep != null )
        bufSize += sep.length;
      bufSize += datum.getBytes("UTF-8").length;
    }
    first = true;
    byte[] buf = new byte[bufSize];
    for ( final String datum : data ) {
      if ( first )
        first = false;
      else if ( sep != null ) {
        System.arraycopy(sep, 0, buf, bufPos, sep.length);
        bufPos += sep.length;
      }
      byte[] datBytes = datum.getBytes("UTF-8");
      System.arraycopy(datBytes, 0, buf, bufPos, datBytes.length);
      bufPos += datBytes.length;
    }
    d.update(buf, 0, buf.length);
    final byte[] hashAsBytes = d.digest();
    // The 20-byte SHA-1 digest becomes 40 hex characters.
    String hash = bytesToHex(hashAsBytes);
    return hash;
  }

  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ )
    {
      // Masking with 0xFF drops sign extension: byte -1 gives v = 255, which becomes "FF", and
      // 0x0A becomes "0A".
      int v = bytes[j] & 0xFF;
      hexChars[j*2] = hexArray[v >>> 4];
      hexChars[j*2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
