package com.ralvalor.multichip;

import com.ralvalor.SafeKey.JNIAPI;

/**
 * 使用USN解锁码解锁PIN。
 */
public class JNIPinManager {

    private static JNIPinManager instance;

    private JNIPinManager() {
    }

    public static synchronized JNIPinManager getInstance() {
        if (instance == null) {
            instance = new JNIPinManager();
        }
        return instance;
    }

    /**
     * Unlocks the role's PIN on the chip with the unlock code that was issued for the card's USN,
     * and sets newPin. Missing arguments give -12 (parameter error) without reaching the chip.
     */
    public int XdjaUnlockPinUseUsn(JNIAPI api, long handle, int role, byte[] usn, byte[] usnlockCode, byte[] newPin) {
        if (api == null || usn == null || usn.length == 0 || usnlockCode == null || usnlockCode.length == 0
                || newPin == null || newPin.length == 0) {
            return -12;
        }
        return api.UnlockPIN(handle, role, usnlockCode, usnlockCode.length, newPin, newPin.length);
    }
}
