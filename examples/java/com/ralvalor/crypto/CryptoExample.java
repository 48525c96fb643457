/*
 * Works through the SM2 and SM3 classes with one random key pair. The private scalar d is drawn,
 * the public key is derived from it, and a fixed message is hashed. The same keys then go through
 * encrypt/decrypt round trips in two ciphertext layouts, sign/verify, and the Sm2CipherImpl
 * facade, which takes the keys as Base64 strings. Each round trip asserts that the original
 * message comes back.
 */
package com.ralvalor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.crypto.sm.HexUtil;
import com.ralvalor.crypto.sm.Sm2CipherAlt;
import com.ralvalor.crypto.sm.Sm2CipherImpl;
import com.ralvalor.crypto.sm.Sm2DsaSigner;
import com.ralvalor.crypto.sm.Sm3Digest;
import com.ralvalor.crypto.sm2.api.Sm2Cipher;
import com.ralvalor.crypto.sm2.ec.ECCurve;
import com.ralvalor.crypto.sm2.ec.ECDomainParameters;
import com.ralvalor.crypto.sm2.ec.ECEncoder;
import com.ralvalor.crypto.sm2.ec.ECPoint;
import com.ralvalor.crypto.sm2.ec.KeyRandom;

import java.math.BigInteger;
import java.util.Base64;

import org.junit.Test;

/** README example: SM3 digest, SM2 encrypt/decrypt (both layouts), sign/verify, string-key facade. */
public class CryptoExample {

	@Test
	public void run() {
		ECDomainParameters params = new ECDomainParameters();
		// d is the private scalar; every later key is derived from it.
		BigInteger d = KeyRandom.next();
		// A fixed 32-byte width keeps leading zero bytes, so a small d still encodes to the full
		// key length.
		byte[] pri = new ECEncoder().toFixedLengthBytes(d, 32);
		ECCurve curve = new ECCurve.EcCurveFp(params.getPrime(), params.getCurveA(), params.getCurveB());
		// The public key is d times the base point (Gx, Gy) on the curve, encoded as a point.
		byte[] pub = new ECPoint.Fp(curve, params.getGxElement(), params.getGyElement()).multiply(d).getEncoded();
		byte[] msg = "pay 100 to card 42".getBytes();
		System.out.println("key pair: private " + HexUtil.toHexString(pri) + ", public " + HexUtil.toHexString(pub));

		Sm3Digest sm3 = new Sm3Digest();
		sm3.update(msg);
		System.out.println("SM3(\"" + new String(msg) + "\") = " + HexUtil.toHexString(sm3.getDigest()));

		// The name is fully qualified because the Sm2Cipher imported from the api package is a
		// different type.
		com.ralvalor.crypto.sm.Sm2Cipher cipher = new com.ralvalor.crypto.sm.Sm2Cipher(params);
		byte[] c1c2c3 = cipher.encrypt(msg, pub);
		byte[] plain = cipher.decrypt(c1c2c3, pri);
		System.out.println("C1C2C3 ciphertext " + HexUtil.toHexString(c1c2c3) + " -> \"" + new String(plain) + "\"");
		assertArrayEquals(msg, plain);
		// The alternate layout's ciphertext has to be decrypted by the same Sm2CipherAlt, not by
		// the C1C2C3 cipher.
		Sm2CipherAlt alt = new Sm2CipherAlt(params);
		byte[] altText = alt.encrypt(msg, pub);
		plain = alt.decrypt(altText, pri);
		System.out.println("alternate layout " + HexUtil.toHexString(altText) + " -> \"" + new String(plain) + "\"");
		assertArrayEquals(msg, plain);

		Sm2DsaSigner signer = new Sm2DsaSigner(params);
		// init(true, …) prepares signing with the private key; the verifier below uses init(false,
		// …) with the public key.
		signer.init(true, pri);
		BigInteger[] rs = signer.sign(msg);
		Sm2DsaSigner verifier = new Sm2DsaSigner(params);
		verifier.init(false, pub);
		boolean ok = verifier.verify(msg, rs[0], rs[1]);
		// Reusing the same r and s on a changed message must fail to verify, as the assertFalse
		// below requires.
		boolean changed = verifier.verify("pay 900 to card 42".getBytes(), rs[0], rs[1]);
		System.out.println("signature r=" + rs[0].toString(16) + " s=" + rs[1].toString(16)
				+ ": verifies " + ok + ", changed message verifies " + changed);
		assertTrue(ok);
		assertFalse(changed);

		// The facade takes keys as Base64 text, so the raw bytes are encoded first.
		Sm2Cipher api = new Sm2CipherImpl(params);
		String pubKey = Base64.getEncoder().encodeToString(pub);
		String priKey = Base64.getEncoder().encodeToString(pri);
		// Each decrypt has to pair with the encrypt of the same layout: decrypt with encrypt, and
		// decryptC1C3C2 with encryptC1C3C2.
		plain = api.decrypt(priKey, api.encrypt(pubKey, msg));
		byte[] plainAlt = api.decryptC1C3C2(priKey, api.encryptC1C3C2(pubKey, msg));
		BigInteger[] apiRs = api.sign(priKey, msg);
		ok = api.verify(pubKey, apiRs, msg);
		System.out.println("Sm2CipherImpl with Base64 keys: decrypt \"" + new String(plain) + "\", C1C3C2 decrypt \""
				+ new String(plainAlt) + "\", signature verifies " + ok);
		assertArrayEquals(msg, plain);
		assertArrayEquals(msg, plainAlt);
		assertTrue(ok);
	}
}
