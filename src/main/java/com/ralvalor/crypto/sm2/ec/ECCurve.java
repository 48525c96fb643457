/*
 * Holds a curve's prime q and coefficients a and b, and turns an uncompressed encoding into a
 * point on it. The decoded coordinates become FieldElement.Fp values over q.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * 椭圆曲线 y^2 = x^3 + ax + b (mod q)
 */
public abstract class ECCurve {
	final BigInteger q, a, b;

	protected ECCurve(BigInteger q, BigInteger a, BigInteger b) {
		this.q = q;
		this.a = a;
		this.b = b;
	}

	/**
	 * 解码未压缩的点 04 | X | Y，X 与 Y 等长
	 */
	public ECPoint decodePoint(byte[] encoded) {
		// The length must be odd: one prefix byte plus two equal halves. A length of 3, with one
		// byte per coordinate, is the smallest accepted.
		if (encoded == null || encoded.length < 3 || encoded[0] != 0x04 || encoded.length % 2 == 0)
			throw new IllegalArgumentException("invalid point encoding");
		// For a 65-byte input, len is 32: x comes from bytes 1–32 and y from bytes 33–64, both
		// read as unsigned.
		int len = (encoded.length - 1) / 2;
		BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + len));
		BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 1 + len, encoded.length));
		return new ECPoint.Fp(this, new FieldElement.Fp(q, x), new FieldElement.Fp(q, y));
	}

	/**
	 * 素域上的曲线
	 */
	public static class EcCurveFp extends ECCurve {
		public EcCurveFp(BigInteger q, BigInteger a, BigInteger b) {
			super(q, a, b);
		}
	}
}
