/*
 * Holds six 32-byte fields, p, a, b, n, x and y, and converts them to and from two hex forms. The
 * plain form puts the six fields back to back, 192 bytes or 384 hex characters; parse reads it and
 * toHexString writes it. The tagged form puts a two-byte prefix before each field, 204 bytes in
 * all; parseTlv reads it and toTlvString writes it. Both parsers fill the existing arrays in
 * place, and matches compares all six fields byte by byte.
 */
package com.ralvalor.covercard;

import java.util.Arrays;

public class CoverCardKeys {
	private static final String TAG = "CoverCard";
	
	public static final int FIELD_LENGTH = 32;
	public static final int TOTAL_LENGTH = FIELD_LENGTH * 6;

	/**
	 * The arrays are allocated here, so the constructors and the parsers write into them instead
	 * of replacing them.
	 */
	public byte[] p = new byte[FIELD_LENGTH];
	public byte[] a = new byte[FIELD_LENGTH];
	public byte[] b = new byte[FIELD_LENGTH];
	public byte[] n = new byte[FIELD_LENGTH];
	public byte[] x = new byte[FIELD_LENGTH];
	public byte[] y = new byte[FIELD_LENGTH];

	public CoverCardKeys() {
	}

	public CoverCardKeys(String s) {
		// The parse result is dropped, so a string shorter than 384 characters leaves all six
		// fields as freshly allocated arrays.
		parse(s);
	}

	public int parse(String s) {
		int pos = 0;
		int length = s.length();
		// Length is checked once, before any field is touched, so a short string returns -1 with
		// nothing changed; characters past 384 are ignored, and a non-hex pair throws
		// NumberFormatException.
		if (length < TOTAL_LENGTH * 2) {
			return -1;
		}
		
		int nextPos = 0;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			String temp = s.substring(pos, nextPos);
			p[i] = (byte) (Integer.parseInt(temp, 16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			a[i] = (byte) (Integer
					.parseInt(s.substring(pos, nextPos), 16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			b[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos),
					16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			n[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos),
					16) & 0xff);
			pos = nextPos;
		}

		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			x[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos), 16) & 0xff);	
			pos = nextPos;
		}
		
		for (int i = 0; i < FIELD_LENGTH; i++) {
			nextPos = pos + 2;
			y[i] = (byte) (Integer.parseInt(s.substring(pos, nextPos), 16) & 0xff);	
			pos = nextPos;
		}
		return 0;
	}

	public CoverCardKeys(byte[] p, byte[] a, byte[] b, byte[] n, byte[] x, byte[] y) {
		// Copies the first 32 bytes of each source; a shorter array makes System.arraycopy throw.
		System.arraycopy(p, 0, this.p, 0, FIELD_LENGTH);
		System.arraycopy(a, 0, this.a, 0, FIELD_LENGTH);
		System.arraycopy(b, 0, this.b, 0, FIELD_LENGTH);
		System.arraycopy(n, 0, this.n, 0, FIELD_LENGTH);
		System.arraycopy(x, 0, this.x, 0, FIELD_LENGTH);
		System.arraycopy(y, 0, this.y, 0, FIELD_LENGTH);
	}

	public String toHexString() {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", p[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", a[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", b[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", n[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", x[i]));
		}
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", y[i]));
		}
		
		return sb.toString();
	}

	public int getDataSize() {
		// Counts bytes, not hex characters: toHexString returns twice this, 384 characters.
		return TOTAL_LENGTH;
	}

	public boolean matches(CoverCardKeys others) {
		if (others == null)
			return false;

		if (!Arrays.equals(this.y, others.y))
			return false;

		if (!Arrays.equals(this.x, others.x))
			return false;

		if (!Arrays.equals(this.n, others.n))
			return false;

		if (!Arrays.equals(this.b, others.b))
			return false;

		if (!Arrays.equals(this.a, others.a))
			return false;

		if (!Arrays.equals(this.p, others.p))
			return false;

		return true;
	}

	// 每段带两字节的标签和长度
	public int getEncodedSize() {
		// 192 + 12 = 204 bytes, which is half of the 408 characters toTlvString returns.
		return TOTAL_LENGTH + 2 * 6;
	}

	public String toTlvString() {

		StringBuilder sb = new StringBuilder("");
		// Each prefix is a tag byte followed by 0x20, the 32-byte field length, so the output is 6
		// × (4 + 64) = 408 characters.
		sb.append("7020");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", p[i]));
		}

		sb.append("6120");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", a[i]));
		}

		sb.append("6220");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", b[i]));
		}

		sb.append("6E20");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", n[i]));
		}
		
		sb.append("7820");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", x[i]));
		}
		
		sb.append("7920");
		for (int i = 0; i < FIELD_LENGTH; i++) {
			sb.append(String.format("%02x", y[i]));
		}

		return sb.toString();
	}

	public int parseTlv(String s) {
		int pos = 0;
		int length = s.length();
		// Needs 408 characters; each 4-character prefix is skipped without checking its tag or
		// length, so fields are taken by position in the order p, a, b, n, x, y.
		if (length < (TOTAL_LENGTH + 12) * 2) {
			return -1;
		}
		pos += 4;

		for (int i = 0; i < FIELD_LENGTH; i++) {
			p[i] = (byte) (Integer
					.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			a[i] = (byte) (Integer
					.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			b[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2),
					16) & 0xff);
			pos += 2;
		}
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			n[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2),
					16) & 0xff);
			pos += 2;
		}

		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			x[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		
		pos += 4;
		for (int i = 0; i < FIELD_LENGTH; i++) {
			y[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16) & 0xff);
			pos += 2;
		}
		return 0;
	}

}
