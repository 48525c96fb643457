/*
 * Affine points where the infinity point is an Fp with null coordinates. add and twice compute a
 * slope and pass it to fromSlope, which builds the new point mod q. Scalar multiplication is
 * handed to one shared multiplier.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 素域曲线上的点（仿射坐标）；x 与 y 都为 null 时为无穷远点
 */
public abstract class ECPoint {
	/**
	 * A single static multiplier instance serves every point.
	 */
	private static final ECMultiplier MULTIPLIER = new MontgomeryMultiplier();

	protected final ECCurve curve;
	protected final FieldElement x, y;

	protected ECPoint(ECCurve curve, FieldElement x, FieldElement y) {
		this.curve = curve;
		this.x = x;
		this.y = y;
	}

	public FieldElement getX() {
		return x;
	}

	public FieldElement getY() {
		return y;
	}

	public boolean isInfinity() {
		return x == null && y == null;
	}

	/**
	 * 点乘 k * P，k 为 0 时得到无穷远点
	 */
	public ECPoint multiply(BigInteger k) {
		if (isInfinity() || k.signum() == 0)
			return new Fp(curve, null, null);
		return MULTIPLIER.multiply(this, k);
	}

	public ECPoint add(ECPoint b) {
		if (isInfinity())
			return b;
		if (b.isInfinity())
			return this;
		BigInteger x1 = x.toBigInteger(), y1 = y.toBigInteger();
		BigInteger x2 = b.x.toBigInteger(), y2 = b.y.toBigInteger();
		// With equal x, an equal y means doubling the same point; otherwise the points are P and
		// −P, whose sum is infinity.
		if (x1.equals(x2))
			return y1.equals(y2) ? twice() : new Fp(curve, null, null);
		BigInteger q = curve.q;
		// The chord slope is (y2 − y1)/(x2 − x1), with division done through a modular inverse.
		// fromSlope reduces l mod q, so it may be negative here.
		BigInteger l = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(q));
		return fromSlope(l, x2);
	}

	public ECPoint twice() {
		// With y = 0 the tangent is vertical, and 2y has no inverse mod q, so the result is
		// infinity.
		if (isInfinity() || y.toBigInteger().signum() == 0)
			return new Fp(curve, null, null);
		BigInteger q = curve.q, x1 = x.toBigInteger();
		// The tangent slope is (3·x1² + a)/(2·y1) mod q.
		BigInteger l = x1.multiply(x1).multiply(BigInteger.valueOf(3)).add(curve.a)
				.multiply(y.toBigInteger().shiftLeft(1).modInverse(q));
		// Passing x1 as the second x makes x3 = l² − 2·x1.
		return fromSlope(l, x1);
	}

	/**
	 * x3 = l^2 - x1 - x2, y3 = l(x1 - x3) - y1
	 */
	private ECPoint fromSlope(BigInteger l, BigInteger x2) {
		BigInteger q = curve.q, x1 = x.toBigInteger();
		// Reducing first keeps l non-negative before squaring.
		l = l.mod(q);
		BigInteger x3 = l.multiply(l).subtract(x1).subtract(x2).mod(q);
		BigInteger y3 = l.multiply(x1.subtract(x3)).subtract(y.toBigInteger()).mod(q);
		return new Fp(curve, new FieldElement.Fp(q, x3), new FieldElement.Fp(q, y3));
	}

	public ECPoint negate() {
		if (isInfinity())
			return this;
		return new Fp(curve, x, new FieldElement.Fp(curve.q, y.toBigInteger().negate().mod(curve.q)));
	}

	/**
	 * 未压缩编码 04 | X | Y，坐标按域长度定长；无穷远点为 00
	 */
	public byte[] getEncoded() {
		if (isInfinity())
			return new byte[1];
		ECEncoder encoder = new ECEncoder();
		int len = encoder.getFieldByteLength(x);
		// The layout is 1 + 2·len bytes, the same shape decodePoint splits back into x and y.
		byte[] out = new byte[1 + 2 * len];
		out[0] = 0x04;
		System.arraycopy(encoder.toFixedLengthBytes(x.toBigInteger(), len), 0, out, 1, len);
		System.arraycopy(encoder.toFixedLengthBytes(y.toBigInteger(), len), 0, out, 1 + len, len);
		return out;
	}

	public static class Fp extends ECPoint {
		public Fp(ECCurve curve, FieldElement x, FieldElement y) {
			super(curve, x, y);
		}
	}

	public static class ECPointImpl extends Fp {
		public ECPointImpl(ECCurve curve, FieldElement x, FieldElement y) {
			super(curve, x, y);
		}
	}
}
