/*
 * Computes SM3 digests incrementally. Each update joins the pending tail to the new bytes,
 * compresses every whole 64-byte block into chain and keeps the remainder as tail. It then pads a
 * copy of that tail with the total bit length and compresses it from chain into state, so after
 * each update state holds the digest of everything fed so far. expandMessage, deriveW1 and
 * compress form the block function, with ffRound, ggRound, tConstant, permute0 and permute1
 * supplying the per-round pieces and Word32 carrying all 32-bit arithmetic. getDigest and doFinal
 * read state and clear the accumulated message.
 */
package com.ralvalor.crypto.sm;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * The updates since the last getDigest, doFinal or reset make one message, whichever of the three
 * update methods feeds it; getDigest gives that message's digest and the next update starts a new
 * message.
 */
public class Sm3Digest extends Digest
{

	/**
	 * Starting chaining value; compress returns a new array and never writes its input, so this
	 * shared array is only read.
	 */
	static Word32[] IV = new Word32[] { new Word32(1937774191l),
			new Word32(1226093241l), new Word32(388252375l),
			new Word32(3666478592l), new Word32(2842636476l),
			new Word32(372324522l), new Word32(3817729613l),
			new Word32(2969243214l) };

	/**
	 * Null until the first update or reset, and getDigest returns null while it is.
	 */
	private Word32[] state = null;

	/** The message so far: the chaining value over its whole 64-byte blocks, the bytes after them and its length. */
	private Word32[] chain = IV;
	private byte[] tail = new byte[0];
	private long length = 0;

	public String getAlgorithmName()
	{
		return "SM3";
	}

	@Override
	public int getDigestLength()
	{
		return 32;
	}

	Word32 tConstant(
			int index)
	{
		// One constant for rounds 0 to 15, another for 16 to 63, and zero for any other index.
		if (index >= 0 && index <= 15)
		{
			return new Word32(0x79CC4519l);
		}
		else if (index >= 16 && index <= 63)
		{
			return new Word32(0x7A879D8Al);
		}
		return new Word32(0l);
	}

	Word32 ffXor(
			Word32 x, Word32 y, Word32 z)
	{
		return x.xor(y).xor(z);
	}

	/**
	 * Bitwise majority: a bit is set when at least two of x, y and z have it.
	 */
	Word32 ffMajority(
			Word32 x, Word32 y, Word32 z)
	{
		return x.and(y).or(x.and(z)).or(y.and(z));
	}

	/**
	 * Each bit comes from y where x is 1 and from z where x is 0.
	 */
	Word32 ggChoose(
			Word32 x, Word32 y, Word32 z)
	{
		return x.and(y).or(x.not().and(z));
	}

	/**
	 * Rounds 0 to 15 use XOR and rounds 16 to 63 use majority; other indices yield zero.
	 */
	Word32 ffRound(
			int index, Word32 x, Word32 y, Word32 z)
	{
		if (index >= 0 && index <= 15)
		{
			return ffXor(x, y, z);
		}
		else if (index >= 16 && index <= 63)
		{
			return ffMajority(x, y, z);
		}
		return new Word32(0l);
	}

	/**
	 * Rounds 0 to 15 use XOR and rounds 16 to 63 use choose; other indices yield zero.
	 */
	Word32 ggRound(
			int index, Word32 x, Word32 y, Word32 z)
	{
		if (index >= 0 && index <= 15)
		{
			return ffXor(x, y, z);
		}
		else if (index >= 16 && index <= 63)
		{
			return ggChoose(x, y, z);
		}
		return new Word32(0l);
	}

	/**
	 * Applied to tt2 in every compression round.
	 */
	Word32 permute0(
			Word32 x)
	{
		return x.xor((x.rotateLeft(9))).xor(x.rotateLeft(17));
	}

	/**
	 * Used only in message expansion.
	 */
	Word32 permute1(
			Word32 x)
	{
		return x.xor((x.rotateLeft(15))).xor(x.rotateLeft(23));
	}

	@Override
	public void update(
			byte[] byteData)
	{
		// Throws for null input. Whole blocks go into chain; the tail is padded with the message's length.
		byte[] data = new byte[tail.length + byteData.length];
		System.arraycopy(tail, 0, data, 0, tail.length);
		System.arraycopy(byteData, 0, data, tail.length, byteData.length);
		length += byteData.length;
		for (int i = 0; i < data.length / 64; i++)
		{
			Word32[] w = expandMessage(data, i * 64);
			chain = compress(chain, w, deriveW1(w));
		}
		// Keeps the 0 to 63 bytes past the last whole block; for example, 70 bytes leave 6.
		tail = Arrays.copyOfRange(data, data.length / 64 * 64, data.length);
		// padMessage writes the tail's own bit length; the loop below overwrites those last 8
		// bytes with the whole message's bit length, big-endian.
		byte[] paddedTail = padMessage(tail);
		for (int i = 0; i < 8; i++)
		{
			paddedTail[paddedTail.length - 1 - i] = (byte) ((length * 8) >>> (8 * i));
		}
		// Starts from chain, so state becomes the digest of the whole message while chain keeps
		// the unpadded progress for the next update.
		state = chain;
		for (int i = 0; i < paddedTail.length / 64; i++)
		{
			Word32[] w = expandMessage(paddedTail, i * 64);
			state = compress(state, w, deriveW1(w));
		}

	}

	@Override
	public byte[] getDigest()
	{
		// Clears the message but leaves state, so a second getDigest without an update returns the
		// same bytes.
		chain = IV;
		tail = new byte[0];
		length = 0;
		if (state != null)
		{
			byte[] tmpByte = new byte[state.length * 4];
			for (int i = 0; i < state.length; i++)
			{
				System
						.arraycopy(state[i].toBytes(), 0, tmpByte, i * 4,
								4);
			}
			return tmpByte;
		}
		else
		{
			return null;
		}

	}

	protected byte[] padMessage(
			byte[] byteData)
	{
		if (byteData == null)
		{
			throw new RuntimeException("update data must not be null");
		}
		int k = 0;
		// 计算填充长度
		if ((byteData.length * 8) % 512 <= 447 && (byteData.length * 8) % 512 >= 0)
		{
			k = (447 - (byteData.length * 8) % 512);
		}
		else if ((byteData.length * 8) % 512 > 447)
		{
			k = (512 - (byteData.length * 8) % 512 + 447);
		}
		// 数据和长度必须是512的倍数

		byte[] tmpByteData = new byte[byteData.length + (k + 1) / 8 + 8];

		for (int i = 0; i < byteData.length; i++)
		{
			tmpByteData[i] = byteData[i];
		}
		// 先补一个1
		tmpByteData[byteData.length] = Byte.MIN_VALUE;

		// 再补0x00
		for (int i = byteData.length + 1; i < tmpByteData.length - 8; i++)
		{
			tmpByteData[i] = 0;
		}
		// 添加原始数据长度
		byte[] valueByteOrign = BigInteger.valueOf(byteData.length * 8)
				.toByteArray();
		// 一个长整型是8个字节
		byte[] valueByte = new byte[8];
		// 在这里重置一下，可能会出现0x00 也就是左边出现N个0
		for (int i = 0; i < valueByte.length; i++)
		{
			valueByte[i] = 0;
		}
		// 长度右对齐放入8个字节
		System.arraycopy(valueByteOrign, 0, valueByte,
				(valueByte.length - valueByteOrign.length),
				valueByteOrign.length);

		// 补上数据长度,固定为8个字节
		for (int i = tmpByteData.length - 8; i < tmpByteData.length; i++)
		{
			tmpByteData[i] = valueByte[i + 8 - tmpByteData.length];
		}
		return tmpByteData;
	}

	protected Word32[] expandMessage(
			byte[] data, int start)
	{
		byte[] sourceData = new byte[64];
		System.arraycopy(data, start, sourceData, 0, 64);
		// 68 words: 16 read big-endian from the block and 52 derived; deriveW1 reads up to index
		// 67.
		Word32[] w = new Word32[68];
		Word32[] wOrgin = Word32.fromBytes(sourceData);
		for (int i = 0; i < wOrgin.length; i++)
		{
			w[i] = wOrgin[i];
		}
		for (int i = 16; i < w.length; i++)
		{
			w[i] = permute1(w[i - 16].xor(w[i - 9]).xor(w[i - 3].rotateLeft(15)))
					.xor(w[i - 13].rotateLeft(7)).xor(w[i - 6]);
		}
		return w;
	}

	protected Word32[] deriveW1(
			Word32[] w)
	{
		Word32[] w1 = new Word32[64];
		for (int i = 0; i < w1.length; i++)
		{
			// w1[i] = w[i] XOR w[i+4] for i from 0 to 63.
			w1[i] = w[i].xor(w[i + 4]);
		}
		return w1;
	}

	protected Word32[] compress(
			Word32[] vIn, Word32[] w, Word32[] w1)
	{
		// 计算ss1
		Word32 ss1 = new Word32(0l);
		Word32 ss2 = new Word32(0l);
		Word32 tt1 = new Word32(0l);
		Word32 tt2 = new Word32(0l);
		int index = 16;

		Word32 a = vIn[0].copy();
		Word32 b = vIn[1].copy();
		Word32 c = vIn[2].copy();
		Word32 d = vIn[3].copy();
		Word32 e = vIn[4].copy();
		Word32 f = vIn[5].copy();
		Word32 g = vIn[6].copy();
		Word32 h = vIn[7].copy();
		int j = 0;
		while (j <= 63)
		{
			// tConstant(j).rotateLeft(j) relies on Word32 reducing offsets above 32: round 40
			// rotates by 8, and round 32 does not rotate at all.
			ss1 = a.rotateLeft(12).add(e).add(tConstant(j).rotateLeft(j))
					.rotateLeft(7);
			ss2 = ss1.xor(a.rotateLeft(12));
			tt1 = ffRound(j, a, b, c).add(d).add(ss2).add(w1[j]);
			tt2 = ggRound(j, e, f, g).add(h).add(ss1).add(w[j]);
			// Shifts the registers: b and f are rotated into c and g, the new a is tt1 and the new
			// e is permute0 of tt2.
			d = c;
			c = b.rotateLeft(9);
			b = a;
			a = tt1;
			h = g;
			g = f.rotateLeft(19);
			f = e;
			e = permute0(tt2);
			j++;
			index++;
		}

		Word32[] vOut = new Word32[8];
		// Feed-forward: each output word is a final register XOR the matching input chaining word.
		vOut[0] = a.xor(vIn[0]);
		vOut[1] = b.xor(vIn[1]);
		vOut[2] = c.xor(vIn[2]);
		vOut[3] = d.xor(vIn[3]);
		vOut[4] = e.xor(vIn[4]);
		vOut[5] = f.xor(vIn[5]);
		vOut[6] = g.xor(vIn[6]);
		vOut[7] = h.xor(vIn[7]);
		return vOut;
	}

	/**
	 * Writes the 32 digest bytes from state into output at outOff and returns 32, then reset sets
	 * state to IV. It writes nothing and returns 0 only when neither update nor reset has ever
	 * run. output needs room for outOff + 32 bytes.
	 */
	public int doFinal(
			byte[] output, int outOff)
	{
		// 拷贝Digest到output
		if (state != null)
		{
			for (int i = 0; i < state.length; i++)
			{
				System.arraycopy(state[i].toBytes(), 0, output, i * 4 + outOff,
						4);
			}
			reset();
			return state.length * 4;
		}
		else
		{
			reset();
			return 0;
		}

	}

	/**
	 * Also sets state to IV, unlike getDigest, which leaves state untouched.
	 */
	public void reset()
	{
		state = IV;
		chain = IV;
		tail = new byte[0];
		length = 0;
	}

	public void update(
			byte in)
	{
		byte[] tmpByte = new byte[1];
		tmpByte[0] = in;
		update(tmpByte);
	}

	public void update(
			byte[] in, int inOff, int len)
	{
		// Copies the slice so the single-array update sees only len bytes starting at inOff.
		byte[] tmpByte = new byte[len];
		System.arraycopy(in, inOff, tmpByte, 0, len);
		update(tmpByte);
	}
}
