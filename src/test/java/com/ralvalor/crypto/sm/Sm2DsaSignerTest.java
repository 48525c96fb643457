/*
 * Signs MSG with one Sm2DsaSigner and verifies with a second one holding only the public point,
 * then checks that BouncyCastle's SM2Signer accepts the same r and s.
 */
package com.ralvalor.crypto.sm;

import static com.ralvalor.crypto.sm.Sm2CipherTest.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.Test;

public class Sm2DsaSignerTest {

	@Test
	public void signVerify() {
		Sm2DsaSigner signer = new Sm2DsaSigner(null);
		signer.init(true, PRI);
		BigInteger[] rs = signer.sign(MSG);
		Sm2DsaSigner verifier = new Sm2DsaSigner(null);
		verifier.init(false, PUB);
		assertTrue(verifier.verify(MSG, rs[0], rs[1]));
		byte[] changed = MSG.clone();
		changed[4] = 'd';
		assertFalse(verifier.verify(changed, rs[0], rs[1]));
		// Adding n to s gives a value equal to s modulo n but out of range, and it must still be
		// rejected.
		assertFalse(verifier.verify(MSG, rs[0], BC.getN().add(rs[1])));

		SM2Signer bc = new SM2Signer(PlainDSAEncoding.INSTANCE);
		bc.init(false, new ECPublicKeyParameters(X9.getCurve().decodePoint(PUB), BC));
		bc.update(MSG, 0, MSG.length);
		// PlainDSAEncoding packs r and s into fixed-width bytes, the form this BouncyCastle
		// verifier reads.
		assertTrue(bc.verifySignature(PlainDSAEncoding.INSTANCE.encode(BC.getN(), rs[0], rs[1])));
	}
}
