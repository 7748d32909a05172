/*
 * Implements the RSA form of the key strings: public keys are carried as Base64 of their X.509
 * encoding and private keys as Base64 of their PKCS#8 encoding, and both are turned back into keys
 * through the JCA KeyFactory for RSA. The protected decoders are reached through the base class,
 * which removes the algorithm prefix first.
 */
package com.lorrorio.code.lib.security.keyencoding.impl;

import com.lorrorio.code.lib.io.Base64;
import com.lorrorio.code.lib.security.keyencoding.KeyEncoding;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see KeyEncoding
 */
public class RSAKeyEncoding extends KeyEncoding {

    public final static String PROTOCOL = "RSA";

    @Override
    public String getAlgorithm() {
        return PROTOCOL;
    }

    @Override
    protected PublicKey toRawPublicKey(String encodedRawKey) throws InvalidKeySpecException {
        try {
            // A malformed key makes generatePublic throw InvalidKeySpecException, which
            // propagates; only a missing RSA KeyFactory is caught, logged, and turned into a null
            // result.
            byte[] key = Base64.decode(encodedRawKey, 0);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
            KeyFactory fact = KeyFactory.getInstance(PROTOCOL);
            return fact.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger(RSAKeyEncoding.class.getName())
                    .log(Level.SEVERE, "WTF algorithm should exists", e);
        }
        return null;
    }

    @Override
    protected PrivateKey toRawPrivateKey(String encodedRawKey) throws InvalidKeySpecException {
        try {
            // Mirrors the public decoder with PKCS8EncodedKeySpec, the format getEncoded produces
            // for RSA private keys.
            byte[] key = Base64.decode(encodedRawKey, 0);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
            KeyFactory fact = KeyFactory.getInstance(PROTOCOL);
            return fact.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger(RSAKeyEncoding.class.getName())
                    .log(Level.SEVERE, "WTF algorithm should exists", e);
        }
        return null;
    }

    @Override
    public String toRawPublicKeyEncoded(PublicKey key) {
        return toRawEncoded(key);
    }

    @Override
    public String toRawPrivateKeyEncoded(PrivateKey key) {
        return toRawEncoded(key);
    }

    /**
     * Encodes whatever getEncoded returns, so one helper serves both key kinds.
     */
    public String toRawEncoded(Key key) {
        return Base64.encodeToString(key.getEncoded(), 0);
    }
}
