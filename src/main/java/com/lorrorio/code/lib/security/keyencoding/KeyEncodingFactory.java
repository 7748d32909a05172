/*
 * Picks a KeyEncoding either by algorithm name or from the prefix of a full encoded key; only the
 * RSA name is recognised, and each successful call returns a new RSAKeyEncoding.
 */
package com.lorrorio.code.lib.security.keyencoding;

import com.lorrorio.code.lib.security.keyencoding.impl.RSAKeyEncoding;

import java.security.NoSuchAlgorithmException;

public class KeyEncodingFactory {
    
    public static KeyEncoding getConverterFromAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        if (algorithm == null ||
                !(RSAKeyEncoding.PROTOCOL.equals(algorithm))) {
            throw new NoSuchAlgorithmException("No key converter found for algorithm " + algorithm);
        }
        return new RSAKeyEncoding();
    }

    public static KeyEncoding getConverterFromEncodedKey(String fullEncodedKey) throws NoSuchAlgorithmException {
        if (fullEncodedKey == null || fullEncodedKey.length() == 0) {
            throw new NoSuchAlgorithmException("No algorithm specified");
        }
        // A string with no separator is taken whole as the algorithm name, so a bare Base64 key
        // ends in NoSuchAlgorithmException.
        String algorithm = fullEncodedKey.split(KeyEncoding.SEPARATOR)[KeyEncoding.ALGORITHM_FIELD];
        return getConverterFromAlgorithm(algorithm);
    }
}
