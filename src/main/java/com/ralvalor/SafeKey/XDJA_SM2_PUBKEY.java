package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** SM2 public key: the point's x and y, 32 bytes each. */
public class XDJA_SM2_PUBKEY implements Parcelable {
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];

	public XDJA_SM2_PUBKEY() {
	}

	protected XDJA_SM2_PUBKEY(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(x);
		dest.writeByteArray(y);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		x = in.createByteArray();
		y = in.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_SM2_PUBKEY> CREATOR = new Creator<XDJA_SM2_PUBKEY>() {
		@Override
		public XDJA_SM2_PUBKEY createFromParcel(Parcel in) {
			return new XDJA_SM2_PUBKEY(in);
		}

		@Override
		public XDJA_SM2_PUBKEY[] newArray(int size) {
			return new XDJA_SM2_PUBKEY[size];
		}
	};
}
