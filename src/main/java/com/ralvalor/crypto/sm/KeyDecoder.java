/*
 * Both entry points use the same MIME Base64 decoder, so byte and String input decode alike.
 */
package com.ralvalor.crypto.sm;

import java.util.Base64;

/**
 * 密钥字符串的 Base64 解码；换行等非 Base64 字符被忽略
 */
public class KeyDecoder {

	public static byte[] fromBytes(byte[] src) {
		return Base64.getMimeDecoder().decode(src);
	}

	public static byte[] fromString(String src) {
		return Base64.getMimeDecoder().decode(src);
	}
}
