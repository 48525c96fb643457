/*
 * Receives broadcasts whose "method" extra names an action; the only action handled, "SetLogFlag",
 * saves a persistence choice to shared preferences and then passes a log flag to the native API.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.multichip.utils.SharedPreferencesUtil;

/**
 * Desc:处理接口调用的广播接收者
 */
public class CCHandleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null){
            return;
        }
        if (!intent.hasExtra("method")) {
        	return;
		}
        // 分发处理
        String method = intent.getStringExtra("method");
        // Any other method value, including null, is silently ignored.
        if ("SetLogFlag".equals(method)) {// 设置日志权限
            handleSetLogFlag(context, intent);
        }
    }

    private void handleSetLogFlag(Context context, Intent intent) {
        // Missing extras default to false, so a bare request disables logging and persistence.
        boolean logflag = intent.getBooleanExtra("flag", false);
        boolean isPersistence = intent.getBooleanExtra("isPersistence", false);
        // The persistence setting is stored before the native call, so it is saved even if that
        // call fails.
        SharedPreferencesUtil.setCcPersistence(context, isPersistence);
        CCJniApi.getInstance(context).getTMCAPI().SetLogFlag(logflag);
    }

}
