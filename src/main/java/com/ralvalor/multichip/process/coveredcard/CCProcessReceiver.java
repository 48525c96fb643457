/*
 * Runs the parent receiver's onReceive first, then queues a task on the shared SuperThreadRun
 * executor. The task fetches the current covered-card info only when CCPermission reports every
 * required permission granted; exceptions are printed.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.multichip.process.MainProcessStartUpReceiver;
import com.ralvalor.multichip.process.SuperThreadRun;

/**
 * 覆盖卡相关恢复对象
 */
public class CCProcessReceiver extends MainProcessStartUpReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        super.onReceive(context, intent);

        SuperThreadRun.service.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    //有权限时获取当前覆盖卡信息
                    boolean hasPermission = CCPermission.hasPermission(context);
                    if (hasPermission) {
                        // Uses the broadcast's context as given, not the application context.
                        CCJniApiHandle.getInstance().getCurrentCoveredCardInfo(context);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
