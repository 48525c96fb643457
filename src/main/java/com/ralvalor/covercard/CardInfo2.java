/*
 * Keeps one file record's type, room, three access bytes and two-byte ID, and converts it to and
 * from hex text. A record is filled by parse or parseHeader, by the ID-and-type constructor with
 * per-type defaults, or from raw fields whose access bytes are reduced to permission levels.
 * toHexString writes a length byte and then the fields, and buildCommand builds a command string
 * whose layout depends on the file type.
 */
package com.ralvalor.covercard;

/**
 * Holds the fields of one file record. The hex form is 8 bytes: a length byte, type, 2-byte room,
 * read, write and update access, then the 2 ID bytes.
 */
public class CardInfo2 {

	// 卡类型编码
	public static final byte TYPE1_CODE = 0x28;
	/**
	 * buildCommand writes TYPE1_CODE for binary files, TYPE2_CODE for public files and TYPE3_CODE
	 * for private ones.
	 */
	public static final byte TYPE2_CODE = 0x3e;
	public static final byte TYPE3_CODE = 0x3d;

	// 卡ID 2个字节
	public byte[] id;
	// 卡类型
	public byte type;
	// 门房号 两个字节
	public short room;
	// 读权限
	public byte readAccess;
	// 写权限
	public byte writeAccess;
	// 更新权限，用于更新场景
	public byte updateAccess;

	/**
	 * toHexString writes 8 as its first byte, the count of bytes after it: type 1, room 2, three
	 * access bytes and two ID bytes.
	 */
	private static final int HEADER_SIZE = 8;

	/**
	 * Reads hex pairs from offset 0 in the order type, room (4 characters), read, write, update,
	 * id[0], id[1], so it needs 14 characters; a shorter string returns -1 with the fields read so
	 * far already set, and a non-hex pair throws NumberFormatException.
	 */
	public int parse(String s) {
		id = new byte[2];
		int cursor = 0;
		int length = s.length();

		int nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String bs = s.substring(cursor, nextCursor);
			type = (byte) Integer.parseInt(bs, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 4;
		if (length < nextCursor) {
			return -1;
		} else {
			String room_s = s.substring(cursor, nextCursor);
			// The 16-bit value is narrowed to short, so "8000" becomes -32768.
			room = (short) Integer.parseInt(room_s, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String readAccess_s = s.substring(cursor, nextCursor);
			readAccess = (byte) Integer.parseInt(readAccess_s, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String writeAccess_s = s.substring(cursor, nextCursor);
			writeAccess = (byte) Integer.parseInt(writeAccess_s, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String updateAccess_s = s.substring(cursor, nextCursor);
			updateAccess = (byte) Integer.parseInt(updateAccess_s, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String id_s = s.substring(cursor, nextCursor);
			id[0] = (byte) Integer.parseInt(id_s, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String id_s = s.substring(cursor, nextCursor);
			id[1] = (byte) Integer.parseInt(id_s, 16);
			cursor = nextCursor;
		}

		return 0;
	}

	public CardInfo2() {
	}

	public CardInfo2(String s) {
		// The result of parse is dropped, so a short string leaves every field after the cutoff at
		// zero.
		parse(s);
	}

	public CardInfo2(byte[] id, byte type) {
		this.id = new byte[2];
		this.id[0] = id[0];
		this.id[1] = id[1];

		this.type = type;
		// The room is 0x0200 for public files, 0x0400 for private ones and 0x0600 otherwise; only
		// private files need permission to update.
		switch (type) {
		case BaseCard.FILE_TYPE_PUBLIC:
			this.room = (short) 0x0200;
			this.readAccess = BaseCard.FOP_PERMIT;
			this.writeAccess = BaseCard.FOP_PERMISSION;
			this.updateAccess = BaseCard.FOP_PERMIT;

			break;
		case BaseCard.FILE_TYPE_PRIVATE:
			this.room = (short) 0x0400;
			this.readAccess = BaseCard.FOP_PERMIT;
			this.writeAccess = BaseCard.FOP_PERMISSION;
			this.updateAccess = BaseCard.FOP_PERMISSION;

			break;
		default:
			this.room = (short) 0x0600;
			this.readAccess = BaseCard.FOP_PERMIT;
			this.writeAccess = BaseCard.FOP_PERMISSION;
			this.updateAccess = BaseCard.FOP_PERMIT;
		}

	}

	// 低4位为权限值，高4位为比较阈值
	private byte toAccessCode(byte code) {
		byte val = 0, min = 0;
		val = (byte) (code & 0x0F);

		// Masking after the shift drops the sign bits of a negative byte, so 0xF3 gives threshold
		// 15.
		min = (byte) ((code >> 4) & 0x0F);

		// Zero gives FOP_PERMIT; a value below the threshold, or value and threshold both 1, gives
		// FOP_PERMISSION; anything else gives FOP_FORBID. For 0x21 the value 1 is below 2, so
		// FOP_PERMISSION; 0x22 gives FOP_FORBID.
		if (val == 0) {
			return BaseCard.FOP_PERMIT;
		}

		if ((val == 1 && val == min) || val < min) {
			return BaseCard.FOP_PERMISSION;
		}

		return BaseCard.FOP_FORBID;
	}

	public CardInfo2(byte[] id, byte type, short room, byte readAccess,
			byte writeAccess, byte updateAccess) {
		this.id = new byte[2];
		this.id[0] = id[0];
		this.id[1] = id[1];

		this.type = type;
		this.room = room;

		// Each raw access byte passes through toAccessCode, so the stored value is one of the
		// three BaseCard levels.
		this.readAccess = toAccessCode(readAccess);
		this.writeAccess = toAccessCode(writeAccess);
		this.updateAccess = toAccessCode(updateAccess);
	}

	public String toHexString() {
		// Byte values print as two unsigned hex digits and room as four, giving 18 characters.
		return String.format("%02x%02x%04x%02x%02x%02x%02x%02x", HEADER_SIZE,
				type, room, readAccess, writeAccess, updateAccess, id[0], id[1]);
	}

	public static int getHeaderLength() {
		return HEADER_SIZE;
	}

	public String toDisplayString() {
		return String.format(
				"ID:(%02X,%02X), TYPE:%X ROOM:%X, R:%02X, W:%02X, U:%02X",
				id[0], id[1], type, room, readAccess, writeAccess, updateAccess);
	}

	public boolean matches(CardInfo2 other) {
		if (other == null) {
			return false;
		}

		if (this == other) {
			return true;
		}

		if (id[0] == other.id[0] && id[1] == other.id[1]) {

			if (this.type != other.type) {
				return false;
			}

			if (this.room != other.room) {
				return false;
			}

			if (this.readAccess != other.readAccess) {
				return false;
			}

			if (this.writeAccess != other.writeAccess) {
				return false;
			}

			if (this.updateAccess != other.updateAccess) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	public byte[] getId() {
		// Returns the stored array itself, so changes made by the caller alter this record.
		return this.id;
	}

	public String buildCommand() {
		int code = 0;

		// Binary files put read then write access and end with FFFF; public and private files put
		// update, write and read and end with one FF, so both forms have 16 characters; any other
		// type gives null.
		if (type == BaseCard.FILE_TYPE_BINARY) {
			code = TYPE1_CODE;

			return String.format("07%02x%04x%02x%02xFFFF", code, room,
					readAccess, writeAccess);
		} else if (type == BaseCard.FILE_TYPE_PUBLIC) {
			code = TYPE2_CODE;
		} else if (type == BaseCard.FILE_TYPE_PRIVATE) {
			code = TYPE3_CODE;
		} else {
			return null;
		}

		return String.format("07%02x%04x%02x%02x%02xFF", code, room,
				updateAccess, writeAccess, readAccess);

	}

	/**
	 * Reads only type and room, from the same offsets as parse; the access and ID fields keep
	 * their values.
	 */
	public int parseHeader(String s) {
		int cursor = 0;
		int length = s.length();

		int nextCursor = cursor + 2;
		if (length < nextCursor) {
			return -1;
		} else {
			String bs = s.substring(cursor, nextCursor);
			type = (byte) Integer.parseInt(bs, 16);
			cursor = nextCursor;
		}

		nextCursor = cursor + 4;
		if (length < nextCursor) {
			return -1;
		} else {
			String room_s = s.substring(cursor, nextCursor);
			room = (short) Integer.parseInt(room_s, 16);
			cursor = nextCursor;
		}
		return 0;
	}

	public void setId(byte[] id) {
		// Stores the caller's array as it is, while the constructors copy two bytes into a new
		// one.
		this.id = id;
	}

}
