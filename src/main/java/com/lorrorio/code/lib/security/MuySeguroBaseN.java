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
    byte bites[];
    BigInteger bigInt;
    do {
      bites = new byte[bits / 8];
      MuySeguroRandom.secureRandom.nextBytes(bites);
      bigInt = new BigInteger(bites);
    } while (bigInt.equals(BigInteger.ZERO));

    return bites;
  }

  /**
   * Cadena aleatoria codificada en Base58.
   * 
   * @param octets
   * @return
   */
  public static String make58(final int octets) {
    return Base58.encode(MuySeguroBaseN.makeRandomBytes(octets));
  }

  public static String make33(final int octets) {
    return BaseN.makeBase33().encode(MuySeguroBaseN.makeRandomBytes(octets));
  }
  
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
