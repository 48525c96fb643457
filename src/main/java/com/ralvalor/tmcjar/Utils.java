package com.ralvalor.tmcjar;

/** The name under which the APDU channels call CommonUtils' logging and HexUtils' hex helpers. */
public class Utils extends CommonUtils {

    public static void log(String msg) {
        logDebug(msg);
    }
}
