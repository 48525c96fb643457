package com.ralvalor.blesafekey;

import com.ralvalor.covercard.HexUtils;

public class BleUtils {

	/** The first len bytes as plain upper-case hex, two digits a byte. */
	public static String ByteToHexString(byte[] data, int len) {
		return HexUtils.bytesToHex(data, len);
	}

	/** The first len bytes as hex, two digits a byte, in lower case when toLowerCase is set. */
	public static String encodeHexStr(byte[] data, int len, boolean toLowerCase) {
		String hex = HexUtils.bytesToHex(data, len);
		return toLowerCase ? hex.toLowerCase() : hex;
	}
}
