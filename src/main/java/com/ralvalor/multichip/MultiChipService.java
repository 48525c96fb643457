/*
 * On creation it sends the start-up broadcast; onBind hands out one of two singleton binders,
 * chosen by the intent's action.
 */
package com.ralvalor.multichip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvalor.multichip.process.MainProcessStartUpReceiver;

/**
 * 主进程的服务：客户端绑定后取得 GetMultiJniApiBinder；以 IMultiChipUnitePin 的接口名为 action 绑定时取得 MultiChipUnitePinBinder。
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
        // Any other action, including a null action, gets the default binder.
        if (IMultiChipUnitePin.class.getName().equals(intent.getAction())) {
            return MultiChipUnitePinBinder.getInstance(this);
        }
        return GetMultiJniApiBinder.getInstance(this);
    }
}
