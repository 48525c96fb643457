package com.lanbemex.model;

import android.util.Log;

import com.ralvalor.covercard.HexUtils;

/**
 * Logging and hex helpers of the channel layer, the text of a status word, and the test APDU with
 * which a newly opened channel is checked. Nothing is logged unless printLog is set.
 */
public class Logger {
	private static final String LOG_TAG = "OTI";

	public static boolean printLog = false;

	/** The applet's device-information command, sent in the clear on a new channel. */
	public static final byte[] testApdu = hexToBytes("B010000000");

	public static void log(String msg) {
		if (printLog) {
			Log.i(LOG_TAG, msg);
		}
	}

	public static void debug(String msg) {
		if (printLog) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void printStackTrace(StackTraceElement[] trace) {
		if (printLog) {
			for (StackTraceElement element : trace) {
				Log.w(LOG_TAG, "    at " + element);
			}
		}
	}

	/** The answer to testApdu passes when it holds data and ends in 9000. */
	public static boolean checkResponse(byte[] response) {
		return response != null && response.length > 2 && getStatusWord(response).equals("9000");
	}

	/** The last two bytes as four upper-case hex digits, or "" for a shorter response. */
	public static String getStatusWord(byte[] response) {
		if (response == null || response.length < 2) {
			return "";
		}
		return String.format("%02X%02X", response[response.length - 2], response[response.length - 1]);
	}

	/** Upper-case hex; null gives null. */
	public static String bytesToHex(byte[] bytes) {
		return bytes == null ? null : HexUtils.bytesToHex(bytes, bytes.length);
	}

	/** Null gives null; an odd last digit is dropped. */
	public static byte[] hexToBytes(String hex) {
		return hex == null ? null : HexUtils.hexToBytes(hex);
	}

	/** One byte as two hex digits, as the Lc or Le of an APDU. */
	public static String intToHex(int value) {
		return String.format("%02X", value & 0xFF);
	}
}
