package com.ralvalor.multichip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvalor.multichip.process.MainProcessStartUpReceiver;

/**
 * 主进程的服务：客户端绑定后取得 GetMultiJniApiBinder。
 */
public class MultiChipService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // 主进程启动：各芯片进程恢复其芯片
        MainProcessStartUpReceiver.sendStartUp(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return GetMultiJniApiBinder.getInstance(this);
    }
}
