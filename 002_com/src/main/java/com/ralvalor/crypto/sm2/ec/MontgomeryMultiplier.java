package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 点乘：按 3n 与 n 的比特差逐位倍点，并加上或减去基点
 */
class MontgomeryMultiplier implements ECMultiplier {

    @Override
    public ECPoint multiply(ECPoint g, BigInteger n) {
        // 3n and n share bit 0, so only bits from the second highest of 3n down to bit 1 decide
        // whether g is added or subtracted.
        BigInteger x2 = n.multiply(BigInteger.valueOf(3));
        ECPoint negG = g.negate();
        ECPoint R = g;
        for (int i = x2.bitLength() - 2; i > 0; --i) {
            R = R.twice();
            boolean x2Bit = x2.testBit(i);
            if (x2Bit != n.testBit(i)) {
                R = R.add(x2Bit ? g : negG);
            }
        }
        ECPoint GR = R;
        return GR;
    }
}
