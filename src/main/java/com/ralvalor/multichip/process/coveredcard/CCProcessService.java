/*
 * Empty service of the covered-card process. onBind returns null, so no client can bind to it.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 覆盖卡进程（:coveredcard）的服务；SIM卡移除时 CCJniApiBinder 停止它并结束进程。
 */
public class CCProcessService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
