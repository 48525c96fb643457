/*
 * Ties the onboard chip to its provider process: calls go to OnboardProcessProvider, and the chip
 * reports the name "onboard" and type 1.
 */
package com.ralvalor.multichip.process.board;

import com.ralvalor.multichip.anno.AutoChipForCall;
import com.ralvalor.multichip.process.SuperChipForCall;

@AutoChipForCall
public class OnboardChipForCall extends SuperChipForCall {
    public final static String NAME_PROCESS_ONBOARD = "onboard";

    @Override
    protected Class getProviderClass() {
        return OnboardProcessProvider.class;
    }

    @Override
    public String getChipName() {
        return NAME_PROCESS_ONBOARD;
    }

    /**
     * "SpiConfig" 默认的芯片类型
     */
    @Override
    public int getChipType() {
        // Same value as OnboardJniApiBinder.getChipType and the EnumDev type in getDevNum.
        return 1;
    }
}
