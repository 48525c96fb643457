/*
 * Handles a broadcast by queuing work on the shared SuperThreadRun executor, so onReceive returns
 * at once.
 */
package com.ralvalor.multichip.process.board;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.multichip.process.MainProcessStartUpReceiver;
import com.ralvalor.multichip.process.SuperThreadRun;

/**
 * 板载相关恢复对象
 */
public class OnboardProcessReceiver extends MainProcessStartUpReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        SuperThreadRun.service.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    // The task asks OnboardJniApiHandle to gather all its parameters using the
                    // application context; any exception is printed, not rethrown.
                    OnboardJniApiHandle.getInstance().getAllJniApiParams(context.getApplicationContext());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
