/*
 * Holds the network VHSM's initialization settings, two ints and five byte arrays, and moves them
 * between processes as a Parcelable. Callers fill the public fields after the empty constructor,
 * and CREATOR rebuilds the object on the receiving side.
 */
package com.ralvalor.multichip.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络VHSM的初始化参数，放在Bundle中（"VhsmInitParam"）传给"initVhsm"。
 */
public class VhsmInitParam implements Parcelable {
    public int state;
    public int initType;
    public byte[] name;
    public byte[] phone;
    public byte[] dept;
    public byte[] signature;
    public byte[] certSN;

    public VhsmInitParam() {
    }

    /**
     * Reads back in exactly writeToParcel's order: state, initType, name, phone, dept, signature,
     * certSN. A reordered field would land in the wrong member. createByteArray yields null for an
     * array that was written as null.
     */
    protected VhsmInitParam(Parcel in) {
        state = in.readInt();
        initType = in.readInt();
        name = in.createByteArray();
        phone = in.createByteArray();
        dept = in.createByteArray();
        signature = in.createByteArray();
        certSN = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(initType);
        dest.writeByteArray(name);
        dest.writeByteArray(phone);
        dest.writeByteArray(dept);
        dest.writeByteArray(signature);
        dest.writeByteArray(certSN);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VhsmInitParam> CREATOR = new Creator<VhsmInitParam>() {
        @Override
        public VhsmInitParam createFromParcel(Parcel in) {
            return new VhsmInitParam(in);
        }

        @Override
        public VhsmInitParam[] newArray(int size) {
            return new VhsmInitParam[size];
        }
    };
}
