/*
 * Entry provider of the onboard chip process. OnboardJniApiHandle supplies the chip list. Only
 * "SpiConfig" is handled here, by the binder of the first listed chip. Other methods, and
 * "SpiConfig" when no chip is listed, go to SuperProcessProvider.
 */
package com.ralvalor.multichip.process.board;

import android.os.Bundle;

import com.ralvalor.multichip.process.SuperJniApiBinder;
import com.ralvalor.multichip.process.SuperProcessProvider;

import java.util.List;

/**
 * 板载芯片进程（:onboard）的入口
 */
public class OnboardProcessProvider extends SuperProcessProvider {

    @Override
    protected List<Bundle> getJniApiBinder() {
        return OnboardJniApiHandle.getInstance().getJniApiBinder(getContext());
    }

    /**
     * "SpiConfig" 的设置交给第一个板载芯片
     */
    @Override
    protected Bundle callMethod(String method, String packageName, Bundle param) {
        // Only "SpiConfig" looks up the chips. Any other method gets an empty list and so falls
        // through to the superclass.
        List<Bundle> chips = "SpiConfig".equals(method) ? getJniApiBinder() : List.of();
        if (chips.isEmpty()) {
            return super.callMethod(method, packageName, param);
        }
        // The chip bundle's "Binder" entry is cast to SuperJniApiBinder, so any other binder type
        // stored there would throw ClassCastException.
        return ((SuperJniApiBinder) chips.get(0).getBinder("Binder")).spiConfig(param);
    }
}
