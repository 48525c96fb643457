/*
 * Wraps a BigInteger value with its prime modulus; getFieldSize reports the modulus bit length.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 有限域元素
 */
public abstract class FieldElement {

	public abstract BigInteger toBigInteger();

	/**
	 * 域的位长
	 */
	public abstract int getFieldSize();

	/**
	 * 素域 Fp 上的元素，值为 0..q-1
	 */
	public static class Fp extends FieldElement {
		private final BigInteger q, x;

		/**
		 * x is stored as given and is not reduced. ECPoint's arithmetic passes values already
		 * taken mod q.
		 */
		public Fp(BigInteger q, BigInteger x) {
			this.q = q;
			this.x = x;
		}

		@Override
		public BigInteger toBigInteger() {
			return x;
		}

		@Override
		public int getFieldSize() {
			return q.bitLength();
		}
	}
}
