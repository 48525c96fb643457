package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 点乘算法：计算 n * g
 */
interface ECMultiplier {
	ECPoint multiply(ECPoint g, BigInteger n);
}
