/*
 * Holds one unsigned 32-bit word as four big-endian bytes plus its value in a long, and provides
 * the bitwise, modular-add and rotate operations SM3 uses. Each operation works on the long value
 * and builds a new Word32, whose constructor keeps only the low 32 bits.
 */
package com.ralvalor.crypto.sm;

import java.math.BigInteger;

public class Word32 {
	byte[] bytes = new byte[4];
	Long value = null;

	public Word32(long l) {
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) (l >>> (24 - i * 8));
		}
		// Masking drops carries: 0xFFFFFFFF + 1 becomes 0, matching bytes 00 00 00 00.
		value = l & 0x0FFFFFFFFl;
	}

	public Word32(byte[] byteData) {
		this(byteData, 0);
	}

	private Word32(byte[] byteData, int index) {
		bytes[0] = byteData[index];
		bytes[1] = byteData[index + 1];
		bytes[2] = byteData[index + 2];
		bytes[3] = byteData[index + 3];
		value = toLong();
	}

	public long toLong() {
		if (value == null) {
			long tempLong = 0;
			tempLong = ((long) (0xff & bytes[0]) << 24) | ((long) (0xff & bytes[1]) << 16)
					| ((long) (0xff & bytes[2]) << 8) | (0xff & bytes[3]);
			return tempLong & 0x0FFFFFFFFl;
		} else {
			return value;
		}
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] toBytes() {
		return bytes;
	}

	public Word32 xor(Word32 word32) {
		return new Word32(toLong() ^ word32.toLong());
	}

	public Word32 and(Word32 word32) {
		return new Word32(toLong() & word32.toLong());
	}

	public Word32 add(Word32 word32) {
		return new Word32(toLong() + word32.toLong());
	}

	public Word32 or(Word32 word32) {
		return new Word32(toLong() | word32.toLong());
	}

	public Word32 not() {
		return new Word32(toLong() ^ 0x0FFFFFFFFl);
	}

	public Word32 rotateLeft(int offset) {
		if (offset == 32) {
			return this;
		} else {
			// 如果大于32 则取模
			int validOffset = offset > 32 ? (offset - 32) : offset;
			// Offsets 33 to 64 are reduced by 32. Offset 0 returns the same value, because
			// shifting a 32-bit value right by 32 gives 0.
			long tmpLong = ((toLong() << validOffset) & 0x0FFFFFFFFl)
					| (toLong() >> (32 - validOffset));
			return new Word32(tmpLong);
		}
	}

	public static Word32[] fromBytes(byte[] bData) {
		// Four bytes per word; bytes beyond the last multiple of four are ignored.
		Word32[] lwData = new Word32[(bData.length / 4)];
		for (int i = 0; i < lwData.length; i++) {
			lwData[i] = new Word32(bData, i * 4);
		}
		return lwData;
	}

	public String toHex() {
		return BigInteger.valueOf(toLong()).toString(16);
	}

	public Word32 copy() {
		return new Word32(toLong());
	}

	public Object copyAsObject() {
		return copy();
	}

}
