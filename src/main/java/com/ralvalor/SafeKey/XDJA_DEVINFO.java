package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** Device info of a chip: card id (32 bytes), COS version (64 bytes), card type. */
public class XDJA_DEVINFO implements Parcelable {
	public byte[] cardid = new byte[32];
	public byte[] cosver = new byte[64];
	public int cardtype;
	public int reserve;

	public XDJA_DEVINFO() {
	}

	protected XDJA_DEVINFO(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(cardid);
		dest.writeByteArray(cosver);
		dest.writeInt(cardtype);
		dest.writeInt(reserve);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		cardid = in.createByteArray();
		cosver = in.createByteArray();
		cardtype = in.readInt();
		reserve = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_DEVINFO> CREATOR = new Creator<XDJA_DEVINFO>() {
		@Override
		public XDJA_DEVINFO createFromParcel(Parcel in) {
			return new XDJA_DEVINFO(in);
		}

		@Override
		public XDJA_DEVINFO[] newArray(int size) {
			return new XDJA_DEVINFO[size];
		}
	};
}
