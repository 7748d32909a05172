/*
 * Signs and verifies data with a generated RSA key pair, both through string-encoded keys and
 * through key objects, and round-trips keys through their prefixed string form. It then checks the
 * formats the MuySeguro helpers produce against regular expressions. A second test checks that bad
 * keys make verify return false or make construction throw.
 */
package com.lorrorio.code.lib.security;

import static org.junit.Assert.*;

import com.lorrorio.code.lib.security.keyencoding.KeyEncoding;
import com.lorrorio.code.lib.security.keyencoding.KeyEncodingFactory;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.spec.InvalidKeySpecException;

import org.junit.Test;

public class SigningJobTest {

	@Test
	public void signVerifyAndKeys() throws Exception {
		KeyPair kp = SignUtils.generateKeyPair("RSA", SignUtils.KEY_LENGTH);
		KeyEncoding enc = KeyEncodingFactory.getConverterFromAlgorithm("RSA");
		String pub = enc.toPublicKeyString(kp.getPublic()), priv = enc.toPrivateKeyString(kp.getPrivate());
		// The encoded key carries its algorithm as a prefix, which getConverterFromEncodedKey uses
		// to choose the converter.
		assertTrue(pub.startsWith("RSA:"));
		assertEquals(kp.getPublic(), KeyEncodingFactory.getConverterFromEncodedKey(pub).toPublicKey(pub));
		// sign returns signature and data packed together; extractSignatureAndData splits them,
		// with the signature at index 0 and the data at 1.
		byte[][] sd = SignUtils.extractSignatureAndData(SignUtils.sign("hola".getBytes(), priv));
		assertArrayEquals("hola".getBytes(), sd[1]);
		assertTrue(SignUtils.verify(sd[1], sd[0], pub));
		// Different data makes the same signature fail.
		assertFalse(SignUtils.verify("hola!".getBytes(), sd[0], pub));
		sd = SignUtils.extractSignatureAndData(SignUtils.sign(new ByteArrayInputStream("adios".getBytes()), kp.getPrivate()));
		assertTrue(SignUtils.verify("adios".getBytes(), sd[0], kp.getPublic()));

		// A pair rebuilt from its own public and private keys equals the original.
		MuySeguroKeyPair pair = new MuySeguroKeyPair();
		assertEquals(pair, new MuySeguroKeyPair(pair.getPublicKey(), pair.getPrivateKey()));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MuySeguroKeyPair.makePublicFromPrivate(""));
		ConcatKeyPair concat = new ConcatKeyPair(8);
		// ConcatKeyPair(8) gives an 8-character first part and a concatenation of 32 hex digits.
		assertTrue(concat.getFirst().length() == 8 && concat.getConcat().matches("[0-9a-f]{32}"));
		assertTrue(MuySeguroBaseN.make58(256).matches("[1-9A-HJ-NP-Za-km-z]{40,44}"));
		assertTrue(MuySeguroBaseN.make33(64).matches("[1-9A-HJ-NP-Z]{1,13}"));
		assertTrue(MuySeguroAmigoCodigo.make(3).matches("([bdfgjklmnprstvxz][aeiouyrs]){3}"));
		// The lookahead fixes the total length at 9: a lower-case word, one space, then lower-case
		// letters.
		assertTrue(MuySeguroAmigoCodigo.makeWithWhitespace(4).matches("(?=.{9}$)[a-z]+ [a-z]*"));
	}

	@Test
	public void badKeysAreRejected() throws Exception {
		// A malformed DSA key string makes verify return false rather than throw.
		assertFalse(SignUtils.verify("x".getBytes(), new byte[64], "DSA:AAAA"));
		try {
			// An empty key after the prefix throws InvalidKeySpecException.
			KeyEncodingFactory.getConverterFromAlgorithm("RSA").toPublicKey("RSA:");
			fail();
		} catch (InvalidKeySpecException expected) {}
		try {
			new MuySeguroKeyPair("0123", "abc");
			fail();
		} catch (MuySeguroException expected) {}
	}
}
