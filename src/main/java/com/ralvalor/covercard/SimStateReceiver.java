/*
 * Listens for SIM state-change broadcasts once registered on the application. When the telephony
 * service reports the SIM as ready, it calls the callback's onSimReady.
 */
package com.ralvalor.covercard;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SimStateReceiver extends BroadcastReceiver {
    private static final String TAG = "CoverCard";
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private Application application;
    private IntentFilter filter;
    /**
     * Lets register and unregister skip repeated calls, because the framework objects to
     * unregistering a receiver that is not registered.
     */
    private boolean registered;
    private InitCallback callback;

    public SimStateReceiver(Application application, InitCallback callback) {
        super();
        this.application = application;
        this.callback = callback;

        filter = new IntentFilter();
        filter.addAction(ACTION_SIM_STATE_CHANGED);
        registered = false;

        Log.d(TAG, "TmcStateReceive init");
    }

    /**
     * The action is checked first, so other broadcasts are ignored. The callback runs on every
     * broadcast that finds the SIM ready, so it can run more than once.
     */
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive -> " + intent.getAction());

        if (!intent.getAction().equals(ACTION_SIM_STATE_CHANGED)) {
            return;
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = manager.getSimState();

        Log.d(TAG, "SimStateReceive state = " + simState);

        if (TelephonyManager.SIM_STATE_READY == simState) {
            callback.onSimReady();
            Log.d(TAG, "InitSmartCard after SIM_STATE_CHANGED broadcast");
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Does nothing when already registered or when no Application was given, and in that case the
     * flag stays false.
     */
    public void register() {
        Log.d(TAG, "TmcStateReceive register start");
        if ((!registered) && application != null) {
            application.registerReceiver(this, filter);
            registered = true;
            Log.d(TAG, "TmcStateReceive register ok");
        }
    }

    public void unregister() {
        if (registered && application != null) {
            application.unregisterReceiver(this);
            registered = false;
        }
    }

}
