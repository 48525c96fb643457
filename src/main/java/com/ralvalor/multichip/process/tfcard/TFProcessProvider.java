/*
 * Entry provider of the TF-card process. TFJniApiHandle supplies the chip list, and "SpiConfig"
 * goes to the TFJniApiBinder singleton. Other methods are left to SuperProcessProvider.
 */
package com.ralvalor.multichip.process.tfcard;

import android.os.Bundle;

import com.ralvalor.multichip.process.SuperProcessProvider;

import java.util.List;

/**
 * TF卡进程（:tfkey）的入口
 */
public class TFProcessProvider extends SuperProcessProvider {

    @Override
    protected List<Bundle> getJniApiBinder() {
        return TFJniApiHandle.getInstance().getJniApiBinder(getContext());
    }

    /**
     * "SpiConfig" 的设置交给TF卡
     */
    @Override
    protected Bundle callMethod(String method, String packageName, Bundle param) {
        if (!"SpiConfig".equals(method)) {
            return super.callMethod(method, packageName, param);
        }
        // The chip list is not consulted first, so the singleton handles the call even when no TF
        // card is listed.
        return TFJniApiBinder.getInstance(getContext()).spiConfig(param);
    }
}
