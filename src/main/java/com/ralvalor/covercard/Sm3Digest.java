/*
 * Computes an SM3 hash over one byte array. padMessage extends the input to whole 64-byte blocks.
 * Each block is expanded into 68 words plus 64 derived words, and compress folds them into an
 * 8-word state that starts from IV. Word supplies the 32-bit arithmetic. getDigest or doFinal then
 * read the state out as 32 big-endian bytes.
 */
package com.ralvalor.covercard;

import java.math.BigInteger;

public class Sm3Digest {
    /**
     * state is pointed at this shared array. compress always builds a new array and only copies
     * IV's words, so IV keeps its values between digests.
     */
    static Word[] IV = {new Word(1937774191L), new Word(1226093241L), new Word(388252375L), new Word(3666478592L), new Word(2842636476L), new Word(372324522L), new Word(3817729613L), new Word(2969243214L)};
    private Word[] state = null;

    public Sm3Digest() {
    }

    public String getAlgorithmName() {
        return "SM3";
    }

    public int getDigestLength() {
        return 32;
    }

    /**
     * There is one constant for rounds 0–15 and another for rounds 16–63. compress rotates it left
     * by the round index.
     */
    Word getRoundConstant(int j) {
        if (j >= 0 && j <= 15) {
            return new Word(2043430169L);
        } else {
            return j >= 16 && j <= 63 ? new Word(2055708042L) : new Word(0L);
        }
    }

    Word ffXor(Word x, Word y, Word z) {
        return x.xor(y).xor(z);
    }

    /**
     * Each result bit is whichever value at least two of x, y and z share.
     */
    Word ffMajority(Word x, Word y, Word z) {
        return x.and(y).or(x.and(z)).or(y.and(z));
    }

    /**
     * Each result bit comes from y where x is 1, and from z where x is 0.
     */
    Word ggChoose(Word x, Word y, Word z) {
        return x.and(y).or(x.not().and(z));
    }

    Word ffFunction(int i, Word x, Word y, Word z) {
        if (i >= 0 && i <= 15) {
            return this.ffXor(x, y, z);
        } else {
            return i >= 16 && i <= 63 ? this.ffMajority(x, y, z) : new Word(0L);
        }
    }

    Word ggFunction(int i, Word x, Word y, Word z) {
        if (i >= 0 && i <= 15) {
            return this.ffXor(x, y, z);
        } else {
            return i >= 16 && i <= 63 ? this.ggChoose(x, y, z) : new Word(0L);
        }
    }

    Word permuteP0(Word x) {
        return (x.xor(x.rotateLeft(9))).xor(x.rotateLeft(17));
    }

    Word permuteP1(Word x) {
        return (x.xor(x.rotateLeft(15))).xor(x.rotateLeft(23));
    }

    public void update(byte input) {
        this.update(new byte[]{input});
    }

    /**
     * The state restarts from IV on every call, so only the latest input is hashed. After
     * update(a) then update(b), the digest is that of b alone. An empty array throws from
     * padMessage.
     */
    public void update(byte[] in) {
        byte[] pad = this.padMessage(in);
        this.state = IV;

        for (int i = 0; i < pad.length / 64; ++i) {
            Word[] w = this.expandMessage(pad, i * 64);
            Word[] wPrime = this.computeWPrime(w);
            this.state = this.compress(this.state, w, wPrime);
        }

    }

    public void update(byte[] input, int inOff, int length) {
        byte[] in = new byte[length];
        System.arraycopy(input, inOff, in, 0, length);
        this.update(in);
    }

    /**
     * Returns null until update or reset has set a state. Otherwise it returns the 8 state words
     * as 32 bytes.
     */
    public byte[] getDigest() {
        if (this.state != null) {
            byte[] out = new byte[this.state.length * 4];
            for (int i = 0; i < this.state.length; ++i) {
                System.arraycopy(this.state[i].getBytes(), 0, out, i * 4, 4);
            }
            return out;
        }
        return null;
    }

    /**
     * The first 16 words come straight from the block in big-endian order. Words 16–67 come from
     * the recurrence on earlier words, using P1 and rotations.
     */
    protected Word[] expandMessage(byte[] msg, int start) {
        byte[] temp = new byte[64];
        System.arraycopy(msg, start, temp, 0, 64);
        Word[] w = new Word[68];
        Word[] words = Word.fromBytes(temp);

        int j;
        for (j = 0; j < words.length; ++j) {
            w[j] = words[j];
        }

        for (j = 16; j < w.length; ++j) {
            w[j] = this.permuteP1(w[j - 16].xor(w[j - 9]).xor(w[j - 3].rotateLeft(15))).xor(w[j - 13].rotateLeft(7)).xor(w[j - 6]);
        }

        return w;
    }

    /**
     * Each W'[j] is W[j] xor W[j+4]. Reaching j+4 for j = 63 is why expandMessage builds 68 words
     * rather than 64.
     */
    protected Word[] computeWPrime(Word[] w) {
        Word[] wj = new Word[64];

        for (int j = 0; j < wj.length; ++j) {
            wj[j] = w[j].xor(w[j + 4]);
        }

        return wj;
    }

    /**
     * Works on copies of the eight input words through 64 rounds, then xors the results with the
     * input words. Rotating the constant by j ≥ 32 relies on Word.rotateLeft reducing the amount
     * by 32.
     */
    protected Word[] compress(Word[] v_value, Word[] w, Word[] wPrime) {
        Word ss1 = new Word(0L);
        Word ss2 = new Word(0L);
        Word tt1 = new Word(0L);
        Word tt2 = new Word(0L);
        int round = 16;
        Word a = v_value[0].copy();
        Word b = v_value[1].copy();
        Word c = v_value[2].copy();
        Word d = v_value[3].copy();
        Word e = v_value[4].copy();
        Word f = v_value[5].copy();
        Word g = v_value[6].copy();
        Word h = v_value[7].copy();

        for (int j = 0; j <= 63; ++round) {
            ss1 = a.rotateLeft(12).add(e).add(this.getRoundConstant(j).rotateLeft(j)).rotateLeft(7);
            ss2 = ss1.xor(a.rotateLeft(12));
            tt1 = this.ffFunction(j, a, b, c).add(d).add(ss2).add(wPrime[j]);
            tt2 = this.ggFunction(j, e, f, g).add(h).add(ss1).add(w[j]);
            d = c;
            c = b.rotateLeft(9);
            b = a;
            a = tt1;
            h = g;
            g = f.rotateLeft(19);
            f = e;
            e = this.permuteP0(tt2);
            ++j;
        }

        return new Word[]{a.xor(v_value[0]), b.xor(v_value[1]), c.xor(v_value[2]), d.xor(v_value[3]), e.xor(v_value[4]), f.xor(v_value[5]), g.xor(v_value[6]), h.xor(v_value[7])};
    }

    /**
     * k is the number of zero bits after the single 1 bit, chosen so that the total leaves room
     * for the 64-bit length. For 3 bytes, ret = 24 and k = 423, so m = 53 and the result is 3 + 53
     * + 8 = 64 bytes. For 56 bytes, ret = 448 and k = 511, so the result is 56 + 64 + 8 = 128
     * bytes.
     */
    protected byte[] padMessage(byte[] message) {
        int k = 0;
        if (message != null && 0 != message.length) {
            int ret = message.length * 8 % 512;
            int m;
            if (ret <= 447 && ret >= 0) {
                k = 447 - ret;
            } else if (ret > 447) {
                k = 512 - ret + 447;
            }

            m = (k + 1) / 8;
            byte[] result = new byte[message.length + m + 8];

            int i;
            for (i = 0; i < message.length; ++i) {
                result[i] = message[i];
            }

            result[message.length] = -128;

            for (i = message.length + 1; i < result.length - 8; ++i) {
                result[i] = 0;
            }

            byte[] des = new byte[8];
            // toByteArray gives the shortest big-endian form, which is then right-aligned into 8
            // zeroed bytes. For 3 bytes the bit length is 24, which lands in the last byte.
            byte[] len = BigInteger.valueOf(message.length * 8).toByteArray();

            for (i = 0; i < des.length; ++i) {
                des[i] = 0;
            }

            System.arraycopy(len, 0, des, des.length - len.length, len.length);

            for (i = result.length - 8; i < result.length; ++i) {
                result[i] = des[i + 8 - result.length];
            }

            return result;
        } else {
            throw new RuntimeException("update size must bigger than zero");
        }
    }

    /**
     * Writes 32 bytes starting at outOff, resets to IV and returns 32. With no state it writes
     * nothing and returns 0.
     */
    public int doFinal(byte[] out, int outOff) {
        if (this.state != null) {
            for (int i = 0; i < this.state.length; ++i) {
                System.arraycopy(this.state[i].getBytes(), 0, out, i * 4 + outOff, 4);
            }

            this.reset();
            return this.state.length * 4;
        } else {
            this.reset();
            return 0;
        }
    }

    /**
     * Sets state to IV instead of clearing it, so getDigest afterwards returns the IV's bytes.
     */
    public void reset() {
        this.state = IV;
    }
}
