/*
 * Abstract base for digests: subclasses supply feeding, the result and its length, and the size in
 * bytes is derived from them.
 */
package com.ralvalor.crypto.sm;

/**
 * 摘要算法
 */
public abstract class Digest {

	public abstract void update(byte[] data);

	public abstract byte[] getDigest();

	public abstract int getDigestLength();

	/**
	 * 摘要字节数，同 getDigestLength
	 */
	public int getDigestSize() {
		return getDigestLength();
	}
}
