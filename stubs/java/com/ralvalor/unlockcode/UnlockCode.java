package com.ralvalor.unlockcode;

/**
 * Stand-in for the vendor's unlock-code algorithm (card id -> UID -> USN), which no package has.
 * This is not the vendor's algorithm: a plain deterministic computation from the input.
 * CID2UID folds the card id into 10 decimal digits; UID2USN appends 4 check digits (14 characters).
 */
public class UnlockCode {
    private static final int UID_LEN = 10;
    private static final int USN_LEN = 14;

    public int CID2UID(byte[] cid, byte[] uid) {
        if (cid == null || cid.length == 0 || uid == null || uid.length < UID_LEN) {
            return -1;
        }
        long value = 0;
        for (byte b : cid) {
            value = (value * 131 + (b & 0xff)) % 10000000000L;
        }
        putDigits(value, uid, 0, UID_LEN);
        return 0;
    }

    public int UID2USN(byte[] uid, byte[] usn) {
        if (uid == null || uid.length < UID_LEN || usn == null || usn.length < USN_LEN) {
            return -1;
        }
        int check = 0;
        for (int i = 0; i < UID_LEN; i++) {
            check = (check * 7 + uid[i]) % 10000;
        }
        System.arraycopy(uid, 0, usn, 0, UID_LEN);
        putDigits(check, usn, UID_LEN, USN_LEN - UID_LEN);
        return 0;
    }

    private static void putDigits(long value, byte[] out, int offset, int count) {
        for (int i = offset + count - 1; i >= offset; i--) {
            out[i] = (byte) ('0' + value % 10);
            value /= 10;
        }
    }
}
