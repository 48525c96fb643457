/*
 * Checks two SM2 ciphers in this package against BouncyCastle's SM2Engine, using a fixed private
 * scalar D whose public point, 32-byte key and message the other SM tests import statically. Each
 * cipher must round-trip MSG. The C1C2C3 ciphertext must also decrypt with BouncyCastle and fail
 * after a one-byte change. The alternative layout is rebuilt into BouncyCastle's C1C3C2 form
 * before it is decrypted.
 */
package com.ralvalor.crypto.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class Sm2CipherTest {
	static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
	static final ECDomainParameters BC = new ECDomainParameters(X9);
	static final BigInteger D = new BigInteger("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8", 16);
	static final byte[] PRI = BigIntegers.asUnsignedByteArray(32, D);
	/**
	 * getEncoded(false) gives the uncompressed point: a 04 byte, then X and Y, 65 bytes in all.
	 */
	static final byte[] PUB = X9.getG().multiply(D).getEncoded(false);
	// a leading byte with the top bit set, which decrypts only when t and C2 are read as unsigned numbers
	static final byte[] MSG = { (byte) 0xFF, (byte) 0x80, 'a', 'b', 'c' };

	/**
	 * Decrypts with BouncyCastle and D, so any layout or arithmetic mismatch shows up as an
	 * exception or as different bytes.
	 */
	static byte[] bcDecrypt(SM2Engine.Mode mode, byte[] cipherText) throws Exception {
		SM2Engine engine = new SM2Engine(mode);
		engine.init(false, new ECPrivateKeyParameters(D, BC));
		return engine.processBlock(cipherText, 0, cipherText.length);
	}

	@Test
	public void c1c2c3() throws Exception {
		Sm2Cipher cipher = new Sm2Cipher(null);
		byte[] cipherText = cipher.encrypt(MSG, PUB);
		assertArrayEquals(MSG, cipher.decrypt(cipherText, PRI));
		assertArrayEquals(MSG, bcDecrypt(SM2Engine.Mode.C1C2C3, cipherText));
		// Byte 70 is the first byte of C3, which follows the 65-byte C1 and the 5-byte C2, so the
		// hash check fails and decrypt must throw.
		cipherText[70] ^= 1;
		assertThrows(RuntimeException.class, () -> cipher.decrypt(cipherText, PRI));
	}

	@Test
	public void altLayout() throws Exception {
		Sm2CipherAlt cipher = new Sm2CipherAlt(null);
		byte[] cipherText = cipher.encrypt(MSG, PUB);
		assertArrayEquals(MSG, cipher.decrypt(cipherText, PRI));
		// C1 without 04 | C3 | length | C2
		assertArrayEquals(new byte[] { 0, 0, 0, 5 }, Arrays.copyOfRange(cipherText, 96, 100));
		// 96 bytes of X, Y and C3 come before a 4-byte big-endian length, here 5. The BouncyCastle
		// form is rebuilt by putting back the 04 prefix, keeping those 96 bytes, dropping the
		// length and appending C2 from offset 100.
		byte[] standard = new byte[1 + 96 + MSG.length];
		standard[0] = 0x04;
		System.arraycopy(cipherText, 0, standard, 1, 96);
		System.arraycopy(cipherText, 100, standard, 97, MSG.length);
		assertArrayEquals(MSG, bcDecrypt(SM2Engine.Mode.C1C3C2, standard));
	}
}
