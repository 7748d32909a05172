/*
 * Builds a hex string from 16 SecureRandom bytes and splits it at privLength into first and
 * second, which getConcat joins back together. The SecureRandom sits in a nested holder class, so
 * it is created on first use and shared by all instances. A privLength beyond the hex length makes
 * substring throw.
 */
package com.lorrorio.code.lib.security;

import java.security.SecureRandom;

/**
 * Crea un par de llaves concatenadas al azar Una parte queda como llave privada
 * y la otra como llave publica
 *
 */
public class ConcatKeyPair {
  private String first;
  private String second;

  private final static class MuySeguroRandom {
    private static SecureRandom secureRandom = new SecureRandom();
  }

  public ConcatKeyPair(int privLength) {
    do {
      byte[] bytes = new byte[16];
      MuySeguroRandom.secureRandom.nextBytes(bytes);
      String value = SecUtils.bytesToHex(bytes);
      first = value.substring(0, privLength);
      second = value.substring(privLength, value.length());
    } while (first.length() != first.trim().length() && second.length() != second.trim().length());
  }

  /**
   * @return the first
   */
  public String getFirst() {
    return this.first;
  }

  /**
   * @return the second
   */
  public String getSecond() {
    return this.second;
  }

  public String getConcat() {
    return first + second;
  }
}
