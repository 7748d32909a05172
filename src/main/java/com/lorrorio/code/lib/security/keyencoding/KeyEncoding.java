/*
 * Converts public and private keys to and from strings made of the algorithm name, a colon and the
 * Base64 key, with subclasses supplying the algorithm name and the raw Base64 conversion. The
 * public to-key methods strip the algorithm prefix before handing the rest to a subclass decoder,
 * and the to-string methods wrap a subclass-encoded key with that prefix.
 */
package com.lorrorio.code.lib.security.keyencoding;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 * Encodes keys as "ALGORITHM:base64key".
 * @see KeyEncodingFactory
 */
public abstract class KeyEncoding {

    public final static String SEPARATOR = ":";
    
    /**
     * Indexes into the array produced by splitting a full key string on the separator.
     */
    public final static int ALGORITHM_FIELD = 0;
    public final static int KEY_FIELD = 1;

    public abstract String getAlgorithm();

    protected abstract PublicKey toRawPublicKey(String encodedRawKey) throws InvalidKeySpecException;
    protected abstract PrivateKey toRawPrivateKey(String encodedRawKey) throws InvalidKeySpecException;
    public abstract String toRawPublicKeyEncoded(PublicKey key);
    public abstract String toRawPrivateKeyEncoded(PrivateKey key);

    public PublicKey toPublicKey(String encodedFullKey) throws InvalidKeySpecException {
        return toRawPublicKey(getEncodedRawKey(encodedFullKey));
    }

    public PrivateKey toPrivateKey(String encodedFullKey) throws InvalidKeySpecException {
        return toRawPrivateKey(getEncodedRawKey(encodedFullKey));
    }

    public String toPublicKeyString(PublicKey key) {
        return toFullEncodedKey(toRawPublicKeyEncoded(key));
    }

    public String toPrivateKeyString(PrivateKey key) {
        return toFullEncodedKey(toRawPrivateKeyEncoded(key));
    }

    /**
     * Splitting drops trailing empty strings, so "RSA:" yields one field and is rejected, as is
     * any string with more than one colon; the algorithm field is not compared with this
     * encoding's own algorithm here.
     */
    protected String getEncodedRawKey(String encodedFullKey) throws InvalidKeySpecException {
        String[] fields = encodedFullKey.split(SEPARATOR);
        if (fields.length != 2 || fields[KEY_FIELD].length() <= 0) {
            throw new InvalidKeySpecException("Encoded Key does not have valid key field");
        }
        return fields[KEY_FIELD];
    }

    protected String toFullEncodedKey(String encodedRawKey) {
        StringBuilder builder = new StringBuilder()
                .append(getAlgorithm())
                .append(SEPARATOR)
                .append(encodedRawKey);
        return builder.toString();
    }

}
