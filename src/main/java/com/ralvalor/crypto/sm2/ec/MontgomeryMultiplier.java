/*
 * Computes n·g by scanning the bits of 3n and n from the top. Each step doubles R and adds g or −g
 * where the two bits differ. For n = 5, 3n = 1111 and n = 0101, so R goes G, 2G, then 4G + G = 5G.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 点乘：按 3n 与 n 的比特差逐位倍点，并加上或减去基点
 */
class MontgomeryMultiplier implements ECMultiplier {

    @Override
    public ECPoint multiply(ECPoint g, BigInteger n) {
        BigInteger threeN = n.multiply(BigInteger.valueOf(3));
        ECPoint negG = g.negate();
        ECPoint R = g;
        for (int i = threeN.bitLength() - 2; i > 0; --i) {
            R = R.twice();
            boolean threeNBit = threeN.testBit(i);
            if (threeNBit != n.testBit(i)) {
                R = R.add(threeNBit ? g : negG);
            }
        }
        return R;
    }
}
