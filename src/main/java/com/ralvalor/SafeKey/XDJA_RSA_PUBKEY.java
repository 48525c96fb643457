package com.ralvalor.SafeKey;

import android.os.Parcel;
import android.os.Parcelable;

/** RSA public key: bit length, modulus (up to 2048 bits) and public exponent. */
public class XDJA_RSA_PUBKEY implements Parcelable {
	public int bits;
	public byte[] m = new byte[256];
	public int e;

	public XDJA_RSA_PUBKEY() {
	}

	protected XDJA_RSA_PUBKEY(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(bits);
		dest.writeByteArray(m);
		dest.writeInt(e);
	}

	/** Reads what writeToParcel wrote; an inout argument of a chip binder call comes back this way. */
	public void readFromParcel(Parcel in) {
		bits = in.readInt();
		m = in.createByteArray();
		e = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<XDJA_RSA_PUBKEY> CREATOR = new Creator<XDJA_RSA_PUBKEY>() {
		@Override
		public XDJA_RSA_PUBKEY createFromParcel(Parcel in) {
			return new XDJA_RSA_PUBKEY(in);
		}

		@Override
		public XDJA_RSA_PUBKEY[] newArray(int size) {
			return new XDJA_RSA_PUBKEY[size];
		}
	};
}
