/*
 * Turns SecureRandom bytes into pronounceable codes. A 256-entry table of two-letter syllables,
 * filled once when the nested class loads, maps each unsigned byte to one syllable. make returns
 * the syllables joined; makeWithWhitespace builds the same kind of string and then inserts one
 * space. The shared SecureRandom lives in its own holder class and is created on first use.
 */
package com.lorrorio.code.lib.security;

import com.google.common.primitives.UnsignedBytes;

import java.security.SecureRandom;

public class MuySeguroAmigoCodigo {

  private final static class MuySeguroRandom {
    private static SecureRandom secureRandom = new SecureRandom();
  }

  private final static class GaBuZoMeuh {
    private final static String[] consonants = new String[] { 
      "b", "d", "f", "g",
      "j", "k", "l", "m",
      "n", "p", "r", "s",
      "t", "v", "x", "z"
    };
    private final static String[] vowels = new String[] {         
        "a", "e", "i", "o",
        "u", "y", "r", "s"
    };
    // 16 consonant  * 8 vowels = 128 posibilities
    // the second loop repeats the same 128 combinations, ordered by vowel
    private final static String[] values = new String[256];
  
    static {
      int index = 0;
      for (int con = 0; con < 16; con++) {
        for (int vow = 0; vow < 8; vow++) {
          // In the first half the index is con*8 + vow, so byte 0 maps to "ba" and byte 8 maps to
          // "da".
          values[index++] = consonants[con] + vowels[vow];
        }
      }
      for (int vow = 0; vow < 8; vow++) {
        for (int con = 0; con < 16; con++) {
          // In the second half the index is 128 + vow*16 + con, so byte 128 is again "ba".
          values[index++] = consonants[con] + vowels[vow];
        }
      }
    }
  
  }

  /**
   * Toma de entropia 256 ^ cantidad para obtener syllaba aleatoria.
   * 
   * @param number
   * @return
   */
  public static String make(int number) {
    byte[] bytes = new byte[number];
    MuySeguroRandom.secureRandom.nextBytes(bytes);
    String amigoCode = "";
    for (int x = 0; x < number; x++) {
      // UnsignedBytes.toInt maps -128..-1 to 128..255, which keeps the index within the table's
      // 0..255.
      amigoCode += GaBuZoMeuh.values[UnsignedBytes.toInt(bytes[x])];    
    }
    return amigoCode;
  }

  /**
   * Como {@link #make(int)}, con un espacio insertado en una posicion aleatoria.
   * 
   * @param number cantidad de syllabas
   * @return
   */
  public static String makeWithWhitespace(int number) {
    byte[] bytes = new byte[number];
    MuySeguroRandom.secureRandom.nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (int x = 0; x < number; x++) {
      sb.append(GaBuZoMeuh.values[UnsignedBytes.toInt(bytes[x])]);    
    }
    // insert whitespace at a random position after the first character
    sb.insert((int) (MuySeguroRandom.secureRandom.nextFloat() * 2.0F * number) + 1, " ");
    return sb.toString();
  }

  /**
   * Prints 50 sample four-syllable codes, each containing a space.
   */
  public static void main(String[] args) {
    int test = 50;
    while (test-- > 0) {
      System.out.println(makeWithWhitespace(4));
    }
  }

}
