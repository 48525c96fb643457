/*
 * Exercises the Sm2Cipher API implementation with keys given as Base64 strings and as Java
 * security key objects, reusing the fixed key pair and message from Sm2CipherTest. The string keys
 * round-trip encryption in both ciphertext layouts and sign and verify with an r, s pair. The key
 * objects sign and verify byte signatures, and must also accept a plain SM2 signature made by
 * BouncyCastle.
 */
package com.ralvalor.crypto.sm;

import static com.ralvalor.crypto.sm.Sm2CipherTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.crypto.sm2.api.Sm2Cipher;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.junit.Test;

public class Sm2CipherImplTest {

	@Test
	public void stringAndJavaKeys() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
		// PUB is an uncompressed point, so decodePoint turns it into the curve point the public
		// key spec needs.
		ECPublicKey pub = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(PUB), spec));
		ECPrivateKey pri = (ECPrivateKey) kf.generatePrivate(new ECPrivateKeySpec(D, spec));
		// X.509 SubjectPublicKeyInfo (91 bytes) and bare X | Y (64 bytes)
		String pubKey = Base64.getEncoder().encodeToString(pub.getEncoded());
		// copyOfRange(1, 65) skips the uncompressed-point prefix byte and keeps X and Y.
		String pubXY = Base64.getEncoder().encodeToString(Arrays.copyOfRange(PUB, 1, 65));
		String priKey = Base64.getEncoder().encodeToString(PRI);

		Sm2Cipher api = new Sm2CipherImpl();
		assertArrayEquals(MSG, api.decrypt(priKey, api.encrypt(pubKey, MSG)));
		// Each layout is decrypted by its own method; the public key here is the 64-byte form, so
		// both key encodings must be accepted.
		assertArrayEquals(MSG, api.decryptC1C3C2(priKey, api.encryptC1C3C2(pubXY, MSG)));
		BigInteger[] rs = api.sign(priKey, MSG);
		assertTrue(api.verify(pubXY, rs, MSG));
		// A signature array holding only r must make verify answer false rather than throw.
		assertFalse(api.verify(pubKey, new BigInteger[] { rs[0] }, MSG));

		byte[] sig = api.sign(pri, MSG);
		assertTrue(api.verify(pub, sig, MSG));
		// r | s as BouncyCastle's plain SM2 signature gives it
		SM2Signer bc = new SM2Signer(PlainDSAEncoding.INSTANCE);
		// BC is the domain from Sm2CipherTest, so this signer uses the same private scalar D as
		// the API's keys.
		bc.init(true, new ECPrivateKeyParameters(D, BC));
		bc.update(MSG, 0, MSG.length);
		byte[] plain = bc.generateSignature();
		// The key-object verify must accept a 64-byte r | s signature made outside this API, and
		// reject it once the message differs.
		assertTrue(api.verify(pub, plain, MSG));
		assertFalse(api.verify(pub, plain, "abc".getBytes()));
	}
}
