/*
 * Binds one onboard chip, chosen by index, to the JNIAPI instance that all onboard binders in the
 * process share. getDevNum counts the onboard devices, and selfOpenDev opens the device at this
 * binder's index instead of the first.
 */
package com.ralvalor.multichip.process.board;

import android.content.Context;
import android.os.RemoteException;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.process.SuperJniApiBinder;

/**
 * 板载芯片的binder：经 JNIAPI 访问第 index 个板载芯片。
 */
public class OnboardJniApiBinder extends SuperJniApiBinder {
    /**
     * Static, so all onboard binders and getDevNum lock the same object in openDev and getDevNum.
     */
    private static final JNIAPI jniApi = new JNIAPI();
    private final int index;

    OnboardJniApiBinder(Context context, int index) {
        super(context);
        this.index = index;
    }

    /**
     * @return how many onboard chips the device has
     */
    static int getDevNum() {
        int[] devNum = new int[1];
        synchronized (jniApi) {
            // An enumeration error counts as zero devices.
            return jniApi.EnumDev(1, devNum) == 0 ? devNum[0] : 0;
        }
    }

    @Override
    protected JNIAPI getApi() {
        return jniApi;
    }

    @Override
    protected int selfOpenDev() throws RemoteException {
        return openDev(getChipType(), index);
    }

    @Override
    protected int getChipType() {
        return 1;
    }
}
