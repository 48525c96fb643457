/*
 * Logs an error with the method name in brackets. For example, e("T", "failed", "open") logs
 * "[open] failed".
 */
package com.ralvalor.multichip.utils;

import android.util.Log;

/**
 * 芯片日志：在消息前标出方法名。
 */
public class ChipLog {

    public static void e(String tag, String msg, String method) {
        Log.e(tag, "[" + method + "] " + msg);
    }
}
