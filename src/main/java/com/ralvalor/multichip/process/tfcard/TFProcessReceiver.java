/*
 * On a broadcast, queues a task on SuperThreadRun's executor that asks TFJniApiHandle for the
 * current TF card info with the application context; it does not call the parent's onReceive, and
 * exceptions are printed.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.multichip.process.MainProcessStartUpReceiver;
import com.ralvalor.multichip.process.SuperThreadRun;

/**
 * TF卡相关恢复对象
 */
public class TFProcessReceiver extends MainProcessStartUpReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        SuperThreadRun.service.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    //获取当前TF卡信息
                    TFJniApiHandle.getInstance().getCurrentTFCardInfo(context.getApplicationContext());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
