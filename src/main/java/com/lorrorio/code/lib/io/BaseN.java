/*
 * Turns bytes into text by reading them as an unsigned big-endian integer and writing its digits
 * in the alphabet's base. Digits come out least significant first and are reversed at the end.
 */
package com.lorrorio.code.lib.io;

import java.math.BigInteger;

/**
 * Encodes bytes as a big-endian number written with the digits of an alphabet, Base58 style: each
 * leading zero byte becomes one leading first digit.
 */
public class BaseN {

    private final char[] alphabet;
    private final BigInteger base;

    protected BaseN(String alphabet) {
        this.alphabet = alphabet.toCharArray();
        this.base = BigInteger.valueOf(this.alphabet.length);
    }

    /**
     * Digits 1-9 then the upper case letters without I and O, the upper case part of the Base58
     * alphabet, so nothing reads like 0, O, 1 or I.
     */
    public static BaseN makeBase33() {
        return new BaseN("123456789ABCDEFGHJKLMNPQRSTUVWXYZ");
    }

    public String encode(byte[] input) {
        StringBuilder sb = new StringBuilder();
        // Signum 1 keeps a first byte of 0x80 or more from making the number negative.
        BigInteger n = new BigInteger(1, input);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(base);
            sb.append(alphabet[qr[1].intValue()]);
            n = qr[0];
        }
        // Leading zero bytes vanish from the number, so they come back as first-digit characters.
        // Example: {0, 0, 1} in base 58 gives "112"; empty input gives "".
        for (int i = 0; i < input.length && input[i] == 0; i++)
            sb.append(alphabet[0]);
        return sb.reverse().toString();
    }
}
