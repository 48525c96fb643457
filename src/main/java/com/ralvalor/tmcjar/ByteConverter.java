package com.ralvalor.tmcjar;

public class ByteConverter {

    /** The bytes read as UTF-16 text (HexUtils.bytesToUtf16); null gives null. */
    public static String toText(byte[] data) {
        return data == null ? null : HexUtils.bytesToUtf16(data);
    }
}
