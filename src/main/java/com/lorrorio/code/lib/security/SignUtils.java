/*
 * Signs and verifies data with java.security. The key's own algorithm name is used as the
 * signature algorithm, except that RSA maps to SHA1withRSA. sign prepends a 4-byte big-endian
 * signature length and the signature to the data, either as an array or as a stream.
 * extractSignatureAndData splits that layout back into signature and data, and verify checks them
 * against a public key. String keys are turned into key objects through KeyEncodingFactory.
 */
package com.lorrorio.code.lib.security;

import com.lorrorio.code.lib.security.keyencoding.KeyEncodingFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/**
 * Extraccion de funcionalidad criptografica.
 *
 */
public class SignUtils {
    public static final int KEY_LENGTH = 512;

    /**
     * Obtiene la firma digital de un arreglo de bytes.
     *
     * @param text
     *            arreglo de bytes a firmar digitalmente
     * @param priv
     *            objeto representando al objeto privado que genera la firma digital
     * @return un arreglo de bytes conteniendo la firma digital
     */
    protected static byte[] getSignature(byte[] text, PrivateKey priv)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {
        // Only RSA gets a digest-specific name; other key algorithm names are passed through
        // unchanged to Signature.getInstance.
        Signature sign = Signature.getInstance(getSignAlgorithm(priv
                .getAlgorithm()));
        sign.initSign(priv);
        sign.update(text);
        return sign.sign();
    }

    /**
     * Obtiene la firma digital de un InputStream.
     *
     * @param text
     *            un InputStream que se firmara digitalmente
     * @param priv
     *            objeto representando al objeto privado que genera la firma digital
     * @return un arreglo de bytes conteniendo la firma digital
     */
    protected static byte[] getSignature(InputStream text, PrivateKey priv)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException, IOException {
        Signature sign = Signature.getInstance(getSignAlgorithm(priv
                .getAlgorithm()));
        sign.initSign(priv);
        int b;
        // Reads the stream one byte at a time until the end, so the stream is left fully consumed.
        while ((b = text.read()) != -1) {
            sign.update((byte) b);
        }
        return sign.sign();
    }

    /**
     * Verifica la firma digital de un arreglo de bytes.
     *
     * @param text
     *            arreglo de bytes a verificar.
     * @param sig
     *            arreglo de bytes conteniendo la firma digital a verificar.
     * @param publicKey
     *            llave publica codificada.
     * @return un booleano indicando si la firma es correcta o no
     */
    public static boolean verify(byte[] text, byte[] sig,
            String publicKey) {
      try {
        // Any failure to decode the encoded key returns false instead of throwing.
        return verify(text, sig, KeyEncodingFactory.getConverterFromEncodedKey(publicKey).toPublicKey(publicKey));
      } catch(InvalidKeySpecException | NoSuchAlgorithmException e) {
        return false;
      }
    }

    /**
     * Verifica la firma digital de un arreglo de bytes.
     *
     * @param text
     *            arreglo de bytes a verificar.
     * @param sig
     *            arreglo de bytes conteniendo la firma digital a verificar.
     * @param key
     *            objeto representando al objeto publico que verificara la firma
     *            digital
     * @return un booleano indicando si la firma es correcta o no
     */
    public static boolean verify(byte[] text, byte[] sig,
            PublicKey key) {
      try {
        Signature sign = Signature.getInstance(getSignAlgorithm(key
                .getAlgorithm()));
        sign.initVerify(key);
        sign.update(text);
        return sign.verify(sig);
      } catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
        return false;
      }
    }

    /**
     * Genera un pareja de llaves criptograficas
     *
     * @param algorithm
     *            algoritmo a generar
     * @param bits
     *            tamanio de la llave
     * @return un objeto que representa la pareja de llaves
     * @throws NoSuchAlgorithmException
     *             en caso de un error de algoritmo
     */
    public static KeyPair generateKeyPair(String algorithm, int bits)
            throws NoSuchAlgorithmException {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
      // A size the provider does not support makes initialize throw InvalidParameterException.
      kpg.initialize(bits);
      return kpg.generateKeyPair();
    }

    public static String getSignAlgorithm(final String algorithm)
            throws NoSuchAlgorithmException {
      if (algorithm == null) {
        throw new NoSuchAlgorithmException("Looking for null sign algorithm");
      }
      String giveback = algorithm;
      // Only the exact string "RSA" is mapped; any other name is returned as given.
      if ("RSA".equals(algorithm)) {
        giveback = "SHA1withRSA";
      }
      return giveback;
    }

    /**
     * Regresa un arreglo de bytes con la firma digital del texto.
     *
     * @param text
     *            arreglo de bytes a firmar.
     * @param priv
     *            Llave criptografica para firmar.
     * @return Arreglo de bytes firmado
     * @throws NoSuchAlgorithmException
     *             en caso de error en la llave privada
     */
    public static byte[] sign(byte[] text, PrivateKey priv)
            throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException {

        byte[] digSign = getSignature(text, priv);
        // The length goes first, as 4 big-endian bytes, so extractSignatureAndData can find where
        // the signature ends.
        byte[] digSignLen = intToByteArray(digSign.length);

        // The layout is length header, signature, then text. Example: a 64-byte signature over 10
        // bytes gives 78 bytes, with header 00 00 00 40.
        byte[] signedText = new byte[digSignLen.length + digSign.length
                + text.length];

        System.arraycopy(digSignLen, 0, signedText, 0, digSignLen.length);
        System.arraycopy(digSign, 0, signedText, digSignLen.length,
                digSign.length);
        System.arraycopy(text, 0, signedText, digSignLen.length
                + digSign.length, text.length);

        return signedText;
    }

    /**
     * Toma contenido en texto plano y lo firma digitalmente.
     *
     * @param text       arreglo de bytes a firmar.
     * @param privateKey Llave privada codificada
     * @return Arreglo de bytes firmado
     * @throws NoSuchAlgorithmException
     *             en caso de error en la llave privada
     */
    public static byte[] sign(byte[] text, String privateKey)
            throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Decodes the encoded private key, then signs as the PrivateKey overload does; decoding
        // errors propagate as InvalidKeySpecException.
        return sign(text, KeyEncodingFactory.getConverterFromEncodedKey(privateKey).toPrivateKey(privateKey));
    }

    /**
     * Toma contenido en un stream de entrada en texto plano para firmarlo digitalmente.
     *
     * @param text
     *            InputStream con los bytes a firmar.
     * @param priv
     *            objeto representando al objeto privado que puede firmar el texto
     * @return Un InputStream con los datos concatenados de la firma digital y el
     *         contenido del parametro texto.
     */
    public static InputStream sign(InputStream text, PrivateKey priv)
            throws InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, IOException {
        BufferedInputStream bufferedInput = new BufferedInputStream(text);
        // The mark covers the whole stream so that reset can rewind after getSignature reads it to
        // the end. BufferedInputStream therefore keeps every byte read in memory.
        bufferedInput.mark(Integer.MAX_VALUE);
        byte[] digSign = getSignature(bufferedInput, priv);
        byte[] digSignLen = intToByteArray(digSign.length);

        // nueva temporal
        byte[] signedTextBefore = new byte[digSignLen.length + digSign.length];

        System.arraycopy(digSignLen, 0, signedTextBefore, 0, digSignLen.length);
        System.arraycopy(digSign, 0, signedTextBefore, digSignLen.length, digSign.length);

        // regreso el reader al principio
        bufferedInput.reset();

        // The result yields the same layout as the array version of sign: header, signature, then
        // the original bytes.
        SequenceInputStream signedInputStream = new SequenceInputStream(
                new ByteArrayInputStream(signedTextBefore), bufferedInput);

        return signedInputStream;
    }

    /**
     * Extrae la firma digital y el texto plano de un arreglo de bytes
     *
     * @param signedText
     *            arreglo de bytes con contenido firmado digitalmente
     * @return dos arreglos de bytes, por un lado la firma digital y por el otro el
     *         texto plano.
     */
    public static byte[][] extractSignatureAndData(byte[] signedText) {
        byte[] digSignLen = new byte[4];
        System.arraycopy(signedText, 0, digSignLen, 0, 4);
        // The header is read as big-endian, matching intToByteArray.
        int len = byteArrayToInt(digSignLen);
        // Lengths above 1024 are refused before any array is allocated.
        if(len>1024) {
            throw new IllegalArgumentException("Invalid encrypted content");
        }
        byte[][] ar = new byte[2][];
        // ar[0] holds the signature and ar[1] the data. Example: a 78-byte input with length 64
        // gives 64 signature bytes from offset 4 and 10 data bytes from offset 68. An input
        // shorter than the header plus the length makes arraycopy throw IndexOutOfBoundsException.
        ar[0] = new byte[len];
        System.arraycopy(signedText, 4, ar[0], 0, len);
        ar[1] = new byte[signedText.length - (len + 4)];
        System.arraycopy(signedText, len + 4, ar[1], 0, signedText.length
                - (len + 4));
        return ar;
    }

    /**
     * Extrae la firma digital y el texto plano de un InputStream
     *
     * @param signedText
     *            un InputStream que contiene bytes firmados digitalmente
     * @return dos arreglos de bytes, por un lado la firma digital y por el otro el
     *         texto plano.
     */
    public static byte[][] extractSignatureAndData(InputStream signedText)
            throws IOException {
        int b;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Buffers the whole stream in memory, one byte at a time, before splitting it.
        while ((b = signedText.read()) != -1) {
            bos.write(b);
        }
        return extractSignatureAndData(bos.toByteArray());
    }

    protected static byte[] intToByteArray(int commonInt) {
        // Big-endian order: 300 becomes {0, 0, 1, 44}.
        byte byteArrayInt[] = {(byte) (commonInt >>> 24),
                (byte) (commonInt >>> 16), (byte) (commonInt >>> 8),
                (byte) commonInt};
        return byteArrayInt;
    }

    protected static int byteArrayToInt(byte[] byteArrayInt) {
        // Masking with 0xFF stops sign extension, so the byte (byte) 0xC8 adds 200 rather than
        // -56. This reverses intToByteArray.
        return ((byteArrayInt[0] & 0xFF) << 24 | (byteArrayInt[1] & 0xFF) << 16
                | (byteArrayInt[2] & 0xFF) << 8 | (byteArrayInt[3] & 0xFF));
    }
}
