/*
 * Lets the main process announce its start-up to receivers inside this same app. The base
 * onReceive only logs which process got the broadcast, so any restoring is left to subclasses that
 * override it.
 */
package com.ralvalor.multichip.process;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 主进程启动的广播：各芯片进程中的子类收到后恢复其芯片。
 */
public class MainProcessStartUpReceiver extends BroadcastReceiver {
    private static final String TAG = "MainProcessStartUp";
    public static final String ACTION_START_UP = "com.ralvalor.multichip.action.MAIN_PROCESS_START_UP";

    /**
     * Sent by the main process when it starts, to this app's own receivers.
     */
    public static void sendStartUp(Context context) {
        // setPackage limits delivery to this app's own package, so other apps do not receive the
        // signal.
        context.sendBroadcast(new Intent(ACTION_START_UP).setPackage(context.getPackageName()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, Application.getProcessName() + " got " + intent.getAction());
    }
}
