/*
 * An unsigned 32-bit value kept both as four big-endian bytes and as a cached long. Every
 * operation builds a new Word, and the constructor keeps only the low 32 bits. That makes add wrap
 * modulo 2^32, and lets rotations and bitwise operations stay within 32 bits.
 */
package com.ralvalor.covercard;

import java.math.BigInteger;

public class Word {
    byte[] bytes = new byte[4];
    Long value = null;


    /**
     * Both forms keep only the low 32 bits. For example 0x100000005L stores bytes 00 00 00 05 and
     * value 5.
     */
    public Word(long decValue) {
        for (int i = 0; i < 4; ++i) {
            int offset = 24 - i * 8;
            this.bytes[i] = (byte) (decValue >>> offset);
        }

        this.value = Long.valueOf(decValue & 0xFFFFFFFFL);
    }

    public Word(byte[] src) {
        this(src, 0);
    }

    private Word(byte[] src, int offset) {
        this.bytes[0] = src[offset];
        this.bytes[1] = src[offset + 1];
        this.bytes[2] = src[offset + 2];
        this.bytes[3] = src[offset + 3];
        this.value = Long.valueOf(this.toLong());
    }

    public long toLong() {
        if (this.value == null) {
            return ((long) (255 & this.bytes[0]) << 24 | (long) (255 & this.bytes[1]) << 16 | (long) (255 & this.bytes[2]) << 8 | (long) (255 & this.bytes[3])) & 4294967295L;
        } else {
            return this.value.longValue();
        }
    }

    /**
     * Returns the internal array itself. Writing into it changes the bytes but not the cached
     * value that toLong and every operation use.
     */
    public byte[] getBytes() {
        return this.bytes;
    }

    public Word xor(Word other) {
        long ret = this.toLong() ^ other.toLong();
        return new Word(ret);
    }

    public Word and(Word other) {
        long ret = this.toLong() & other.toLong();
        return new Word(ret);
    }

    /**
     * The sum can reach 33 bits before the constructor truncates it, e.g. 0xFFFFFFFF + 1 gives 0.
     */
    public Word add(Word other) {
        long ret = this.toLong() + other.toLong();
        return new Word(ret);
    }

    public Word or(Word other) {
        long ret = this.toLong() | other.toLong();
        return new Word(ret);
    }

    public Word not() {
        long ret = this.toLong() ^ 4294967295L;
        return new Word(ret);
    }

    /**
     * A shift of 32 returns this same instance. Shifts of 33–63 are reduced by 32, so
     * rotateLeft(40) acts as rotateLeft(8). A shift of 0 works because the right shift by 32
     * leaves nothing.
     */
    public Word rotateLeft(int i) {
        if (i == 32) {
            return this;
        } else {
            int times = i;
            if (i > 32) {
                times = i - 32;
            }

            long newValue = (this.toLong() << times & 4294967295L) | this.toLong() >> 32 - times;
            return new Word(newValue);
        }
    }

    /**
     * Trailing bytes beyond a multiple of four are ignored.
     */
    public static Word[] fromBytes(byte[] bytes) {
        Word[] w = new Word[bytes.length / 4];

        for (int i = 0; i < w.length; ++i) {
            w[i] = new Word(bytes, i * 4);
        }

        return w;
    }

    /**
     * Gives lowercase hex with no leading zeros, e.g. 0x0000ABCD gives "abcd".
     */
    public String toHexString() {
        return BigInteger.valueOf(this.toLong()).toString(16);
    }

    public Word copy() {
        return new Word(this.toLong());
    }

    public Object copyObject() {
        return this.copy();
    }
}
