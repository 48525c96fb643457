package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** SM2 private key d, 32 bytes. */
public class XDJA_SM2_PRIKEY implements Parcelable {
	public byte[] d = new byte[32];

	public XDJA_SM2_PRIKEY() {
	}

	protected XDJA_SM2_PRIKEY(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(d);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		d = in.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_SM2_PRIKEY> CREATOR = new Creator<XDJA_SM2_PRIKEY>() {
		@Override
		public XDJA_SM2_PRIKEY createFromParcel(Parcel in) {
			return new XDJA_SM2_PRIKEY(in);
		}

		@Override
		public XDJA_SM2_PRIKEY[] newArray(int size) {
			return new XDJA_SM2_PRIKEY[size];
		}
	};
}
