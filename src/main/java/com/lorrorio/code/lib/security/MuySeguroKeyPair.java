/*
 * Key pair whose public part is the hex of the MD5 digest of the private string, so
 * makePublicFromPrivate can rebuild it at any time. The constructors take a private key, check a
 * given pair, or draw 16 random bytes and use their hex as the private key. equals needs both
 * parts to match.
 */
package com.lorrorio.code.lib.security;

import com.lorrorio.code.lib.json.Jsonifiable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * Par de llave privada/publica basada en el simple Hash MD5
 * de la llave privada.
 *
 */
public class MuySeguroKeyPair implements Jsonifiable {
  private static final long serialVersionUID = 8148723575109647195L;
  String key;
  String id;

  private final static class MuySeguroRandom {
    private static SecureRandom secureRandom = new SecureRandom();
  }

  public String getPublicKey() {
    return id;
  }

  public String getPrivateKey() {
    return key;
  }

  public MuySeguroKeyPair(String masterKey) {
    key = masterKey;
    // No check happens here; a null masterKey fails inside makePublicFromPrivate when getBytes is
    // called.
    id = MuySeguroKeyPair.makePublicFromPrivate(masterKey);
  }

  public MuySeguroKeyPair(String publicKey, String privateKey) throws MuySeguroException {
    if (privateKey == null) {
       throw new MuySeguroException("Null private key");
    } else if (publicKey == null || !publicKey.equals(makePublicFromPrivate(privateKey)))
      throw new MuySeguroException("Invalid key pair " + publicKey + " , " + privateKey);
    key = privateKey;
    id = publicKey;
  }

  public MuySeguroKeyPair() {
    byte[] bytes = new byte[16];
    MuySeguroRandom.secureRandom.nextBytes(bytes);
    key = SecUtils.bytesToHex(bytes);
    id = MuySeguroKeyPair.makePublicFromPrivate(key);
  }

  public static String makePublicFromPrivate(String key) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset to encode the key before hashing.
      return SecUtils.bytesToHex(md.digest(key.getBytes()));
    } catch (NoSuchAlgorithmException e) {}
    // This line is reached only when MD5 is unavailable, and the caller then gets a null public
    // key.
    return null;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) return false;
    if (obj instanceof MuySeguroKeyPair) {
      MuySeguroKeyPair keysToo = (MuySeguroKeyPair) obj;
      if (Objects.equals(keysToo.getPrivateKey(), getPrivateKey())
          && Objects.equals(keysToo.getPublicKey(), getPublicKey())) return true;
    }
    return false;
  }

  @Override
  public String getTemplateName() {
    return "KeyPair";
  }


  @Override
  public String toString() {
    return key + "/" + id;
  }
}
