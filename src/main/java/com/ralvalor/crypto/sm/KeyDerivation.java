/*
 * Derives reqKeyLen bytes from base by hashing base followed by a 4-byte counter block once per
 * output block, then concatenating the digests and cutting the last one to fit. deriveKey drives
 * the loop, digestBlock joins base and counter and hashes them with the supplied Digest, and
 * encodeCounter fills the counter bytes from the counter field. That field starts at 1, and
 * deriveKey advances it and leaves it at its final value.
 */
package com.ralvalor.crypto.sm;

public class KeyDerivation {

    private int counter = 1;                                  //计数器
    private static final int MAX_BLOCK_SIZE = 1024 * 4;       //派生的数据块大小
    private Digest      digest;                               //哈希算法类的引用

    public KeyDerivation(Digest digest) {
        this.digest = digest;
    }

    /**
     *  按照用户指定的哈希算法（由Digest对象确定，传递进来）按照reqKeyLen长度执行密钥派生
     * @param base  待加密数据块
     * @param reqKeyLen 需要的密钥长度
     * @return 返回reqKeyLen长度的密钥
     */
	public byte[] deriveKey(byte[] base, int reqKeyLen)
			throws CryptoException {
		int digestSize = digest.getDigestSize();              //哈希算法的摘要长度决定了每轮派生的长度

		if (reqKeyLen > MAX_BLOCK_SIZE)                       //密钥派生的长度最大是1024*4
		{
			throw new CryptoException(
					1, "",
					"待加密数据块过大", this.getClass().getName(),
					"genetateKey", null);
		}
		
		byte[] derivedKey = new byte[reqKeyLen];              //派生出的密钥(即用户需要的密钥)
		byte[] result = new byte[digestSize];                 //临时哈希结果
		byte[] ctr = new byte[4];                             //计数器
		byte[] combineData = new byte[base.length + 4];       //待哈希数据：原始数据+计数器
		boolean over = false;                                 //标记最后一块是否为完整的摘要长度
		// over is true when the requested length is a whole number of digests, so the last block
		// is copied in full.
		if (reqKeyLen % digestSize == 0) {
			over = true;
		}

		//按照指定密钥派生字节数循环哈希，将结果保存到derivedKey中
        for (; counter < (reqKeyLen + digestSize - 1) / digestSize; counter++) {
			result = digestBlock(base, ctr, combineData, result);
			System.arraycopy(result, 0, derivedKey, (counter - 1) * digestSize,digestSize);
		}

		//最后一轮派生
		result = digestBlock(base, ctr, combineData, result);
		if (over) {
			System.arraycopy(result, 0, derivedKey, (counter - 1) * digestSize,digestSize);
		} else {
			// Copies only the remainder. In the 40-byte example counter is now 2, so 40 - 32 = 8
			// bytes land at offset 32.
			System.arraycopy(result, 0, derivedKey, (counter - 1) * digestSize,
					reqKeyLen - (reqKeyLen / digestSize) * digestSize);
		}
		return derivedKey;
	}

	/**
	 * 对combineData进行哈希计算
	 * @param base
	 * @param ctr
	 * @param combineData
	 * @param result
	 * @return 返回哈希结果
	 */
	private byte[] digestBlock(byte[] base, byte[] ctr, byte[] combineData, byte[] result) {
		System.arraycopy(base, 0, combineData, 0, base.length);                      //拼接原始数据
        // combineData is reused for every block, and both copies overwrite the same positions each
        // time, so no bytes from an earlier block remain.
        System.arraycopy(encodeCounter(ctr), 0, combineData, base.length, 4);        //拼接计数器

        digest.update(combineData);                                                  //将组合数据放入哈希算法中
        result = digest.getDigest();                                                 //获取哈希结果
        return result;
	}

	/**
	 * 将计数器写入4字节
	 * @param ctr
	 * @return
	 */
	private byte[] encodeCounter(byte[] ctr) {
		ctr[0] = (byte) (counter << 24);
		ctr[1] = (byte) (counter << 16);
		ctr[2] = (byte) (counter << 8);
		ctr[3] = (byte) (counter);
		return ctr;
	}
}
