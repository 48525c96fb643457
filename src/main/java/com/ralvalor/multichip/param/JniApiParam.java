/*
 * Carries a chip's card id and chip type across processes as a Parcelable. The Parcel constructor
 * reads the fields in the order writeToParcel writes them, and CREATOR is what Android uses to
 * rebuild the object from a Parcel.
 */
package com.ralvalor.multichip.param;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 芯片的卡号与类型，与芯片的binder一同放在Bundle中。
 */
public class JniApiParam implements Parcelable {
    public String cardId;
    public int chipType;

    public JniApiParam(String cardId, int chipType) {
        this.cardId = cardId;
        this.chipType = chipType;
    }

    /**
     * Must read in writeToParcel's order, string then int; a new field has to be added at the same
     * place in both methods.
     */
    protected JniApiParam(Parcel in) {
        cardId = in.readString();
        chipType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeInt(chipType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JniApiParam> CREATOR = new Creator<JniApiParam>() {
        @Override
        public JniApiParam createFromParcel(Parcel in) {
            return new JniApiParam(in);
        }

        @Override
        public JniApiParam[] newArray(int size) {
            return new JniApiParam[size];
        }
    };
}
