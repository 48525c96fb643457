package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** SM2 curve parameters p, a, b, n and the base point's x and y, 32 bytes each. */
public class XDJA_SM2_PARAM implements Parcelable {
	public byte[] p = new byte[32];
	public byte[] a = new byte[32];
	public byte[] b = new byte[32];
	public byte[] n = new byte[32];
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];

	public XDJA_SM2_PARAM() {
	}

	protected XDJA_SM2_PARAM(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(p);
		dest.writeByteArray(a);
		dest.writeByteArray(b);
		dest.writeByteArray(n);
		dest.writeByteArray(x);
		dest.writeByteArray(y);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		p = in.createByteArray();
		a = in.createByteArray();
		b = in.createByteArray();
		n = in.createByteArray();
		x = in.createByteArray();
		y = in.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_SM2_PARAM> CREATOR = new Creator<XDJA_SM2_PARAM>() {
		@Override
		public XDJA_SM2_PARAM createFromParcel(Parcel in) {
			return new XDJA_SM2_PARAM(in);
		}

		@Override
		public XDJA_SM2_PARAM[] newArray(int size) {
			return new XDJA_SM2_PARAM[size];
		}
	};
}
