package com.ralvalor.multichip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 主进程的服务：客户端绑定后取得 GetMultiJniApiBinder。
 */
public class MultiChipService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return GetMultiJniApiBinder.getInstance(this);
    }
}
