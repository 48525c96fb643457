/*
 * Sizes and serialises big integers for curve code. getFieldByteLength rounds a field's bit size
 * up to whole bytes, toFixedLengthBytes pads or trims a big-endian array to a set width, and
 * fromBytes returns null.
 */
package com.ralvalor.crypto.sm2.ec;

import java.math.BigInteger;

/**
 * 椭圆曲线编码解码类
 */
public class ECEncoder {
	public ECEncoder(){}
	
	/**
	 * 未实现，始终返回 null
	 */
	public BigInteger fromBytes(byte[] src){
		return null;
	}

	/**
	 * 获取表示该域元素的字节长度。该长度由域的位长决定
	 */
	public int getFieldByteLength(FieldElement field){
		// Rounds up to whole bytes: 256 bits gives 32 bytes, and 521 bits gives 66.
		return (field.getFieldSize() + 7) / 8;
	}
	
	/**
	 * 将大数转换为固定长度的字节数组
	 */
	public byte[] toFixedLengthBytes(BigInteger b, int size){
		byte[] src = b.toByteArray();
		// Longer input keeps its low-order bytes, so a 33-byte array with a leading 0x00 is
		// trimmed to 32. Shorter input is left-padded with zeros, and equal length returns the
		// toByteArray array itself.
		if(size<src.length){
			byte[] result = new byte[size];
			System.arraycopy(src, src.length - result.length, result, 0, result.length);
			return result;
		}else if(size>src.length){
			byte[] result = new byte[size];
			System.arraycopy(src, 0, result, result.length - src.length, src.length);
			return result;
		}else
			return src;
	}
}
