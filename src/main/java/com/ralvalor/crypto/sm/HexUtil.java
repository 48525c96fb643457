/*
 * Converts between byte arrays and hexadecimal text. toHexString writes two lowercase digits per
 * byte, and fromHexString turns each digit pair back into a byte by looking the digits up in
 * CHARS, first adding a leading zero to odd-length input. Both methods return null for null or
 * empty input instead of an empty result.
 */
package com.ralvalor.crypto.sm;

public class HexUtil {
	public static String toHexString(byte[] input) {
		StringBuilder output = new StringBuilder("");
		if(input!=null && input.length>0){
			for (int i = 0; i < input.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as ff
				// and not as a sign-extended ffffffff.
				String t = Integer.toHexString(0xFF&input[i]);
				if(t.length()<2)
					output.append(0);
				output.append(t);
			}
			return output.toString();
		}
		return null;
	}

	// 静态常量，用于存储所有16进制数
	private final static String CHARS = "0123456789ABCDEF";

	/**
	 * 自定义的十六进制字符串反序列化
	 * 
	 * @param src
	 *            十六进制字符串
	 * @return 返回字节数组
	 */
	public static byte[] fromHexString(String src) {
		if(src==null || src.equals(""))
			return null;
		// 将字符串源转化成大写的源
		src = src.toUpperCase();

		// 将字符串源补齐，不足以偶数对齐
		if (src.length() % 2 != 0) {
			// Padding at the front means "ABC" is read as 0x0A, 0xBC.
			src = "0" + src;
		}

		// 创建字节数组
		byte[] bt = new byte[src.length() / 2];

		// 将字符串转化为字符数组，因为字符数组能够通过下标索引访问
		char[] cs = src.toCharArray();

		// 每两个字符串生成一个byte
		for (int i = 0; i < bt.length; i++) {
			// The high digit's value is shifted left four bits and ORed with the low digit's
			// value, so 'A','5' gives 10<<4 | 5 = 0xA5.
			bt[i] = (byte) (hex2Byte(cs[2 * i]) << 4 | hex2Byte(cs[2 * i + 1]));
		}
		// 返回结果
		return bt;
	}

	/**
	 * 私有的16进制转化为10进制函数
	 * 
	 * @param ch
	 *            字符
	 * @return 返回0~15
	 */
	private static byte hex2Byte(char ch) {
		// 获取到字符的值
		return (byte) CHARS.indexOf(ch);
	}
}
