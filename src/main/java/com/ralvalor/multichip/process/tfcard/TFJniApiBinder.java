/*
 * Singleton binder for the TF card. SuperJniApiBinder does the work through the JNIAPI instance
 * and the chip type that this subclass supplies.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.Context;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.multichip.process.SuperJniApiBinder;

/**
 * TF卡的binder：经 JNIAPI 访问插入的TF卡。
 */
public class TFJniApiBinder extends SuperJniApiBinder {
    /**
     * One JNIAPI, created with the class and shared by every call of the singleton.
     */
    private static final JNIAPI jniApi = new JNIAPI();
    private static TFJniApiBinder instance;

    public static synchronized TFJniApiBinder getInstance(Context context) {
        if (instance == null) {
            instance = new TFJniApiBinder(context);
        }
        return instance;
    }

    private TFJniApiBinder(Context context) {
        super(context);
    }

    @Override
    protected JNIAPI getApi() {
        return jniApi;
    }

    @Override
    protected int getChipType() {
        return 2;
    }
}
