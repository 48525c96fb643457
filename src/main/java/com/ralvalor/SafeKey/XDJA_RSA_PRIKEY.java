package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** RSA private key in CRT form: bit length, p, q, dp, dq and the coefficient, 128 bytes each. */
public class XDJA_RSA_PRIKEY implements Parcelable {
	public int bits;
	public byte[] p = new byte[128];
	public byte[] q = new byte[128];
	public byte[] dp = new byte[128];
	public byte[] dq = new byte[128];
	public byte[] ce = new byte[128];

	public XDJA_RSA_PRIKEY() {
	}

	protected XDJA_RSA_PRIKEY(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(bits);
		dest.writeByteArray(p);
		dest.writeByteArray(q);
		dest.writeByteArray(dp);
		dest.writeByteArray(dq);
		dest.writeByteArray(ce);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		bits = in.readInt();
		p = in.createByteArray();
		q = in.createByteArray();
		dp = in.createByteArray();
		dq = in.createByteArray();
		ce = in.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_RSA_PRIKEY> CREATOR = new Creator<XDJA_RSA_PRIKEY>() {
		@Override
		public XDJA_RSA_PRIKEY createFromParcel(Parcel in) {
			return new XDJA_RSA_PRIKEY(in);
		}

		@Override
		public XDJA_RSA_PRIKEY[] newArray(int size) {
			return new XDJA_RSA_PRIKEY[size];
		}
	};
}
