package com.ralvalor.covercard;

import java.util.Arrays;

/**
 * Six 32-byte fields, 192 bytes in all, held either as plain hex or with a tag and length before
 * each field.
 */
public class CoverCardKeys {
	private static final String TAG = "CoverCard";
	
	public static final int FIELD_LENGTH = 32;
	public static final int TOTAL_LENGTH = FIELD_LENGTH * 6;

	public byte[] partOne = new byte[FIELD_LENGTH];
	public byte[] partTwo = new byte[FIELD_LENGTH];
	public byte[] partThree = new byte[FIELD_LENGTH];
	public byte[] partFour = new byte[FIELD_LENGTH];
	public byte[] partFive = new byte[FIELD_LENGTH];
	public byte[] partSix = new byte[FIELD_LENGTH];

	public CoverCardKeys() {
	}

	public CoverCardKeys(String s) {
		parse(s);
	}

	public int parse(String s) {
		int pos = 0;
		int cardLength = s.length();
		// Needs at least 384 hex digits, or it returns -1 with nothing changed. Characters beyond
		// that are ignored. Non-hex text throws NumberFormatException partway through, leaving the
		// earlier fields already overwritten.
		if (cardLength < TOTAL_LENGTH * 2) {
			return -1;
		}
		
		int nextPos = 0;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			String temp = s.substring(pos, nextPos);
			partOne[i] = (byte) (Integer.parseInt(temp, 16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			partTwo[i] = (byte) (Integer
					.parseInt(s.substring(pos, nextPos), 16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			partThree[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos),
					16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			partFour[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos),
					16) & 0xff);
			pos = nextPos;
		}

		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			partFive[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos), 16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			partSix[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos), 16) & 0xff);	
			pos = nextPos;
		}
		return 0;
	}

	/**
	 * Each source must have at least 32 bytes; only the first 32 are kept.
	 */
	public CoverCardKeys(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e, byte[] f) {
		System.arraycopy(a, 0, partOne, 0, FIELD_LENGTH);
		System.arraycopy(b, 0, partTwo, 0, FIELD_LENGTH);
		System.arraycopy(c, 0, partThree, 0, FIELD_LENGTH);
		System.arraycopy(d, 0, partFour, 0, FIELD_LENGTH);
		System.arraycopy(e, 0, partFive, 0, FIELD_LENGTH);
		System.arraycopy(f, 0, partSix, 0, FIELD_LENGTH);
	}

	/**
	 * Field order here must match the order parse reads them in.
	 */
	public String toHexString() {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partOne[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partTwo[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partThree[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partFour[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partFive[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partSix[i]));
		}
		
		return sb.toString();
	}

	public int getDataSize() {
		return TOTAL_LENGTH;
	}

	public boolean matches(CoverCardKeys others) {
		if (others == null)
			return false;

		// Fields are compared from last to first; the order does not change the result.
		if (!Arrays.equals(this.partSix, others.partSix))
			return false;

		if (!Arrays.equals(this.partFive, others.partFive))
			return false;

		if (!Arrays.equals(this.partFour, others.partFour))
			return false;

		if (!Arrays.equals(this.partThree, others.partThree))
			return false;

		if (!Arrays.equals(this.partTwo, others.partTwo))
			return false;

		if (!Arrays.equals(this.partOne, others.partOne))
			return false;

		return true;
	}

	// 每段带两字节的标签和长度
	public int getEncodedSize() {
		// Six fields each add 2 bytes, giving 192 + 12 = 204 bytes.
		return TOTAL_LENGTH + 2 * 6;
	}

	public String toTlvString() {

		StringBuilder sb = new StringBuilder("");
		// Each header is a tag byte followed by the length 0x20, which is 32 bytes. The full
		// string is 408 hex digits.
		sb.append("7020");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partOne[i]));
		}

		sb.append("6120");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partTwo[i]));
		}

		sb.append("6220");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partThree[i]));
		}

		sb.append("6E20");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partFour[i]));
		}
		
		sb.append("7820");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partFive[i]));
		}
		
		sb.append("7920");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", partSix[i]));
		}

		return sb.toString();
	}

	public int parseTlv(String s) {
		int pos = 0;
		int cardLength = s.length();
		// Needs at least 408 hex digits; shorter input returns -1 with nothing changed.
		if (cardLength < (TOTAL_LENGTH + 12) * 2) {
			return -1;
		}
		// The tag and length are skipped without being checked, so fields are read by position
		// only.
		pos += 4;

		for (int i = 0; i < FIELD_LENGTH; i++) {
			partOne[i] = (byte) (Integer
					.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			partTwo[i] = (byte) (Integer
					.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			partThree[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2),
					16) & 0xff);
			pos += 2;
		}
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			partFour[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2),
					16) & 0xff);
			pos += 2;
		}

		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			partFive[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			partSix[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		return 0;
	}

}
