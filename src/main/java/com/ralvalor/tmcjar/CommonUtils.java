package com.ralvalor.tmcjar;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Logging and the SIM and channel checks of SecureSmsClient and its channels; the hex helpers are
 * those of HexUtils. Debug output and stack traces are printed only while printLog is set.
 */
public class CommonUtils extends HexUtils {
    private static final String TAG = "TmcJar";
    public static boolean printLog = false;

    public static void logDebug(String msg) {
        if (printLog) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logStackTrace(StackTraceElement[] trace) {
        for (StackTraceElement element : trace) {
            logDebug("    at " + element);
        }
    }

    public static String toHex(byte[] data) {
        return bytesToHex(data);
    }

    /** 0 when the SIM is ready, -1 otherwise. */
    public static int getSimStatus(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY ? 0 : -1;
    }

    /** Whether the Open Mobile API that OmapiApduChannel opens is on this device. */
    public static boolean isChannelSupported(Context context) {
        try {
            Class.forName("org.simalliance.openmobileapi.SEService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
