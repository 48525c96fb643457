/*
 * Formats bytes as hex text by delegating to HexUtils.bytesToHex.
 */
package com.ralvalor.tmcjar;

public class HexDump {

    public static String toHexString(byte[] data) {
        return HexUtils.bytesToHex(data);
    }
}
