/*
 * Holds a 32-byte key; the array constructor copies the first 32 bytes of data.
 */
package com.ralvalor.covercard;

public class Key32 {
	public byte[] key;
	public static final int KEY_LENGTH = 32;

	public Key32() {
		key = new byte[KEY_LENGTH];
	}

	public Key32(byte[] data) {
		key = new byte[KEY_LENGTH];

		System.arraycopy(data, 0, key, 0, KEY_LENGTH);
	}
}
