/*
 * Provides zero and one as constants to implementing classes.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 签名引擎
 */
public interface SignerEngine {
	BigInteger ZERO = BigInteger.ZERO;
	BigInteger ONE = BigInteger.ONE;
}
