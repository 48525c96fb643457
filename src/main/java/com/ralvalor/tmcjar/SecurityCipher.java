/*
 * Keeps the IV and fixed key material that both APDU channel classes share through one lazily
 * created instance. It offers DES/CBC encryption and decryption, plus a reversible byte scramble
 * protected by an XOR checksum. initWithData loads the 8-byte IV, which both the DES methods and
 * the scramble use.
 */
package com.ralvalor.tmcjar;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityCipher {
    private static final String LOG_TAG = "Security";
    byte[] iv;
    static byte[] key;
    /**
     * getInstance creates this on first use; both channel classes get the same object and
     * therefore share one IV.
     */
    private static SecurityCipher instance;
    private static byte[] mixKey;

    public static SecurityCipher getInstance() {
        if (null == instance) {
            instance = new SecurityCipher();
        }
        return instance;
    }

    static {
        // Placeholder key material
        key = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00 };
        mixKey = new byte[] { 0x00, 0x00, 0x00 };
    }

    public SecurityCipher() {
        iv = new byte[8];
    }

    /**
     * Copies exactly 8 bytes starting at offset, so data must hold at least offset + 8 bytes.
     */
    public void initWithData(byte[] data, int offset) {
        Log.i(LOG_TAG, "init by data");
        System.arraycopy(data, offset, iv, 0, 8);
    }

    /**
     * Logs and returns null on any failure; decrypt does the same.
     */
    public byte[] encrypt(byte[] pt) {
        Log.i(LOG_TAG, "wrap input data");
        try {
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(pt);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
        return null;
    }

    public byte[] decrypt(byte[] ct) {
        Log.i(LOG_TAG, "wrap input data:" + HexDump.toHexString(ct));
        try {
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return cipher.doFinal(ct);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
        return null;
    }

    public byte xorChecksum(byte[] raw, short offset, short len) {
        byte xor = 0;

        for (short i = 0; i < len; i++) {
            xor ^= raw[(short) (offset + i)];
        }

        return xor;
    }

    /**
     * Writes the XOR checksum at raw[offset + len], so raw needs one byte past the range. Each
     * data byte then has an IV byte and a mixKey byte added and is XORed with its index and both
     * cycling positions. Example: i = 9 uses iv[1] and mixKey[0] and XORs with 9, 1 and 0. The
     * checksum byte stays plain.
     */
    public short scrambleWithChecksum(byte[] raw, short offset, short len) {
        short ivIndex = 0;
        short mixIndex = 0;

        raw[(short) (offset + len)] = xorChecksum(raw, offset, len);

        for (short i = 0; i < len; i++) {
            raw[(short) (offset + i)] = (byte) (((byte) (raw[(short) (offset + i)]
                    + iv[ivIndex] + mixKey[mixIndex])) ^ (byte) i ^ (byte) ivIndex ^ (byte) mixIndex);
            ivIndex++;
            mixIndex++;
            ivIndex = (short) (ivIndex % (short) iv.length);
            mixIndex = (short) (mixIndex % (short) mixKey.length);
        }

        return (short) (len + 1);
    }

    /**
     * Reverses the scramble over the first length - 1 bytes, then XORs all length bytes including
     * the plain checksum. A nonzero result returns -1; otherwise the data length is returned.
     */
    public short unscrambleAndVerify(byte[] raw, short offset, short length) {
        short ivIndex = 0;
        short mixIndex = 0;

        for (short i = 0; i < length - 1; i++) {
            raw[(short) (offset + i)] = (byte) (((byte) (raw[(short) (offset + i)] ^ (byte) i ^ (byte) ivIndex ^ (byte) mixIndex))
                    - iv[ivIndex] - mixKey[mixIndex]);
            ivIndex++;
            mixIndex++;
            ivIndex = (short) (ivIndex % (short) iv.length);
            mixIndex = (short) (mixIndex % (short) mixKey.length);
        }

        if (xorChecksum(raw, offset, length) != 0) {
            return -1;
        }

        return (short) (length - 1);
    }
}
