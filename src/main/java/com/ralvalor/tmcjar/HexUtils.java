/*
 * Static helpers that convert between hex text and byte arrays, pack bytes into UTF-16 characters,
 * build random strings and compare byte ranges. bytesToUtf16 round-trips its input through
 * bytesToHex and hexToBytes, and compareRange is the frame-marker matcher used by the SMS data
 * channel.
 */
package com.ralvalor.tmcjar;

import java.util.Random;

public class HexUtils {
    private final static int MAX_SIZE = 2048;

    /**
     * 生成数字字母混合字符串
     */
    public static String randomAlphanumeric(int length) {

        String alphanumericStr = "abcdefghijklmnopqrstuvwxyz0123456789";//可使用的字符
        Random random = new Random();
        StringBuffer resultStr = new StringBuffer();
        // Each of the length characters is drawn independently from the 36 lowercase letters and
        // digits; a length of zero or less gives an empty string.
        for (int i = 0; i < length; i++) {
            resultStr.append(alphanumericStr.charAt(random.nextInt(alphanumericStr.length())));
        }
        return resultStr.toString();
    }

    public static String randomHex(int length) {
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        // Integer.toHexString drops leading zeros, so each append adds 1 to 8 lowercase digits;
        // appending until long enough and then truncating gives exactly length characters, e.g.
        // length 10 may take two appends of 8 and be cut to 10.
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt()));
        }
        return sb.toString().substring(0, length);
    }

    public static byte[] hexToBytes(String hexString) {
        // Null or odd-length input gives null instead of a partial array.
        if ((hexString == null) || ((hexString.length() % 2) == 1)) {
            return null;
        }
        int length = hexString.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // The high digit is shifted 4 left and added to the low digit: "A5" gives 10<<4 + 5 =
            // 165, stored as byte -91.
            bytes[(i / 2)] = ((byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16)));
        }
        return bytes;
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // Masking makes the byte unsigned so the shift picks the high nibble: byte -91 becomes
            // 165, giving 'A' then '5'; output is uppercase, two characters per byte.
            int v = data[j] & 0xFF;
            hexChars[(j * 2)] = hexArray[(v >>> 4)];
            hexChars[(j * 2 + 1)] = hexArray[(v & 0xF)];
        }
        return new String(hexChars);
    }

    public static String bytesToUtf16(byte[] data) {
        // Odd-length input is padded with one 0xFF byte, and each byte pair becomes one big-endian
        // char, e.g. {0x12,0x34,0x56} gives chars 0x1234 and 0x56FF. A null array reaches
        // data.length and throws.
        String hex = bytesToHex(data);
        if (data.length % 2 > 0)
            hex += "FF";
        byte[] dataA = hexToBytes(hex);
        char[] out = new char[dataA.length / 2];
        for (int i = 0; i < dataA.length / 2; i++) {
            out[i] = ((char) (((dataA[(i * 2)] & 0xFF) << 8) + (dataA[(i * 2 + 1)] & 0xFF)));
        }
        return String.valueOf(out);
    }

    public static int compareRange(byte[] in1, int in1Idx, byte[] in2, int in2Idx, int length) {
        // Bytes compare as signed values and the first difference decides, so 0x87 is negative and
        // ranks below 0x46; both ranges must lie inside their arrays or
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < length; i++) {
            if (in1[(in1Idx + i)] > in2[(in2Idx + i)])
                return 1;
            if (in1[(in1Idx + i)] < in2[(in2Idx + i)])
                return -1;
        }
        return 0;
    }
}
