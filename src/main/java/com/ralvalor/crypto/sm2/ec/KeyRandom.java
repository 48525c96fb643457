/*
 * Draws N.bitLength() random bits and retries on 0 or any value ≥ N, so each result is uniform
 * over 1..N−1; nextRandom is the same call.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2 运算用的随机数 k，取值 1..n-1（n 为 SM2 曲线基点的阶）
 */
public class KeyRandom {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final BigInteger N = new ECDomainParameters().getOrder();

	public static BigInteger next() {
		BigInteger k;
		do {
			k = new BigInteger(N.bitLength(), RANDOM);
		} while (k.signum() == 0 || k.compareTo(N) >= 0);
		return k;
	}

	public static BigInteger nextRandom() {
		return next();
	}
}
