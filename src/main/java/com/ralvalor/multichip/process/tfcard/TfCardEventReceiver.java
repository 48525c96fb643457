/*
 * Turns storage media broadcasts into TF card handling, once MultiJniApiConfig confirms that the
 * "tfkey" chip is enabled and the current process may use it. Eject and removed events go to
 * TFJniApiHandle.handleMediaRemoved, and mounted events go to handleMediaMounted.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvalor.multichip.MultiJniApiConfig;

/**
 * 卡事件类(移除、挂载)
 */
public class TfCardEventReceiver extends BroadcastReceiver {

    private static final String TAG = TfCardEventReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.v(TAG, "xdjatfprocessService BroadcastReceiver");
        // A null intent is logged and ignored.
        if (intent == null) {
            Log.v("tag", "TfCardEventReceiver intent null");
            return;
        }

        if (!MultiJniApiConfig.getInstance(context).judgeChipCanUse("tfkey")) {
            return;
        }

        if (!MultiJniApiConfig.getInstance(context).isCurrentProcessCanUse()) {
            Log.w(TAG, "TF state：current process not use");
            return;
        }


        // Eject and removed both count as removal; any other action does nothing, even after
        // passing both checks.
        if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())
                || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {

            Log.v(TAG, "tf卡移除");
            TFJniApiHandle.getInstance().handleMediaRemoved(context.getApplicationContext());
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {  // 检测到有新sd存储卡插入 在做是否是tf卡，handle处理
            Log.v(TAG, "tf卡被挂载");
            TFJniApiHandle.getInstance().handleMediaMounted(context.getApplicationContext());
        }

    }
}
