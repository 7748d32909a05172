/*
 * Produces random strings by drawing SecureRandom bytes in makeRandomBytes and passing them to the
 * Base58 encoder or a base-33 BaseN encoder. The SecureRandom is held in a nested class and
 * created on first use.
 */
package com.lorrorio.code.lib.security;

import com.lorrorio.code.lib.io.Base58;
import com.lorrorio.code.lib.io.BaseN;

import java.math.BigInteger;
import java.security.SecureRandom;

public class MuySeguroBaseN {

  private final static class MuySeguroRandom {
    private static SecureRandom secureRandom = new SecureRandom();
  }

  protected static byte[] makeRandomBytes(final int bits) {
    byte bytes[];
    BigInteger bigInt;
    do {
      // bits/8 truncates, so 12 bits yields one byte. The loop redraws until at least one byte is
      // nonzero.
      bytes = new byte[bits / 8];
      MuySeguroRandom.secureRandom.nextBytes(bytes);
      bigInt = new BigInteger(bytes);
    } while (bigInt.equals(BigInteger.ZERO));

    return bytes;
  }

  /**
   * Cadena aleatoria codificada en Base58.
   * 
   * @param octets
   * @return
   */
  public static String make58(final int bits) {
    return Base58.encode(MuySeguroBaseN.makeRandomBytes(bits));
  }

  public static String make33(final int bits) {
    return BaseN.makeBase33().encode(MuySeguroBaseN.makeRandomBytes(bits));
  }
  
  /**
   * Draws up to 123456 Base58 strings of 256 bits each and prints the first one that starts with
   * "V".
   */
  public static void main(final String[] args) {
    for (int x = 0; x < 123456; x++) {
      String key = make58(256);
    if (key.startsWith("V")) {
        System.out.println(key);
        break;
      }
    }    
  }

}
