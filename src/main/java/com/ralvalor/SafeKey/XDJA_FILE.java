package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** A file on the chip: 2-byte id, type, room (size) and read, write and use ACLs. */
public class XDJA_FILE implements Parcelable {
	public byte[] id = new byte[2];
	public byte type;
	public short room;
	public byte read_Acl;
	public byte write_Acl;
	public byte use_Acl;

	public XDJA_FILE() {
	}

	protected XDJA_FILE(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(id);
		dest.writeByte(type);
		dest.writeInt(room);
		dest.writeByte(read_Acl);
		dest.writeByte(write_Acl);
		dest.writeByte(use_Acl);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		id = in.createByteArray();
		type = in.readByte();
		room = (short) in.readInt();
		read_Acl = in.readByte();
		write_Acl = in.readByte();
		use_Acl = in.readByte();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_FILE> CREATOR = new Creator<XDJA_FILE>() {
		@Override
		public XDJA_FILE createFromParcel(Parcel in) {
			return new XDJA_FILE(in);
		}

		@Override
		public XDJA_FILE[] newArray(int size) {
			return new XDJA_FILE[size];
		}
	};
}
