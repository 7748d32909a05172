/*
 * Encodes bytes with the shared BaseN algorithm and the 58-character alphabet. There is no decoder
 * here.
 */
package com.lorrorio.code.lib.io;

/**
 * Base58 with the Bitcoin alphabet (no 0, O, I or l).
 */
public class Base58 {

    private static final BaseN BASE58 = new BaseN("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz");

    public static String encode(byte[] input) {
        return BASE58.encode(input);
    }
}
