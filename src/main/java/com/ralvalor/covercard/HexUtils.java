/*
 * Static helpers that convert between hex text, byte arrays, little-endian ints and ASCII text.
 * Byte output is written as uppercase hex.
 */
package com.ralvalor.covercard;

public class HexUtils {
    /**
     * Converts only as many pairs as fit both the array and the string. The count goes into
     * bytesIntoLen[0] when that array is given. For example "ABC" into a 4-byte array fills one
     * byte and reports 1, because an odd trailing digit is skipped.
     */
    public static void hexToBytesInto(String hexString, byte[] bytes, int[] bytesIntoLen) {
        int i;
        for (i = 0; (i < bytes.length) && (2 * (i + 1)) <= hexString.length(); i++) {
            String tmp = hexString.substring(i * 2, 2 * (i + 1));
            bytes[i] = (byte) Integer.parseInt(tmp, 16);
        }
        if (bytesIntoLen != null) {
            bytesIntoLen[0] = i;
        }
    }

    public static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        hexToBytesInto(hexString, bytes, null);
        return bytes;
    }

    public static String bytesToHex(byte[] bytes, int start, int len) {
        StringBuilder sb = new StringBuilder("");
        for (int i = start; i < start + len; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes, int len) {
        return bytesToHex(bytes, 0, len);
    }

    /**
     * Byte 0 is least significant. Each byte is masked after shifting so that sign extension of
     * negative bytes does not spill into higher bits. For example {04,03,02,01} gives 0x01020304.
     * intToBytesLE is the exact inverse.
     */
    public static int readIntLE(byte[] bytes, int offset) {
        int ints = 0;
        ints += (bytes[offset + 3] << 24) & 0xFF000000;
        ints += (bytes[offset + 2] << 16) & 0x00FF0000;
        ints += (bytes[offset + 1] << 8) & 0x0000FF00;
        ints += (bytes[offset + 0]) & 0x000000FF;
        return ints;
    }

    public static byte[] intToBytesLE(int value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[0] = (byte) ((value) & 0xFF);
        return bytes;
    }

    /**
     * Works from the last character, adding digit × 16^position. A character minus 48 gives 0–9,
     * and an uppercased letter minus 55 gives 10 onward ('A' is 65). For example "1F" gives 15 +
     * 1×16 = 31.
     */
    public static int hexToInt(String hexString) {
        String str = hexString.toUpperCase();
        char[] strChar = str.toCharArray();
        int outlen = str.length();
        int result = 0;
        int i;
        for (i = outlen; i > 0; i--) {
            char hexch = strChar[i - 1];
            // / which hex-char ?
            if (hexch >= '0' && hexch <= '9')
                result += (hexch - 48) * Math.pow(16.0, outlen - i); // / 0-9
            else
                result += (hexch - 55) * Math.pow(16.0, outlen - i); // / A-Z
        }
        return result;
    }

    /**
     * Each hex pair becomes one char, e.g. "4142" gives two characters. An odd final digit is
     * dropped.
     */
    public static String hexToAscii(String hexString) {
        String ascii = "";
        int length = hexString.length() / 2;
        int asc;
        for (int i = 0; i < length; i++) {
            asc = hexToInt(hexString.substring(i * 2, i * 2 + 2));
            String temp = String.valueOf((char) asc);
            ascii = ascii + temp;
        }
        return ascii;
    }
}
