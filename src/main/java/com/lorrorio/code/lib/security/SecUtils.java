/*
 * Holds a hex encoder for byte arrays.
 */
package com.lorrorio.code.lib.security;

/**
 * Security helpers.
 */
public class SecUtils {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * Two lower case hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
   */
  public static String bytesToHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // The & 0xf removes the sign bits of a negative byte. Example: (byte) 0xa0 >> 4 is -6, which
      // masks to 10, giving 'a'.
      chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      chars[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(chars);
  }
}
