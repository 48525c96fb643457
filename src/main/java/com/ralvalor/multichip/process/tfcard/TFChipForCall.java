/*
 * Describes the TF-card chip under @AutoChipForCall: process name "tfkey", provider
 * TFProcessProvider and type 2, the same value TFJniApiBinder reports.
 */
package com.ralvalor.multichip.process.tfcard;

import com.ralvalor.multichip.anno.AutoChipForCall;
import com.ralvalor.multichip.process.SuperChipForCall;

@AutoChipForCall
public class TFChipForCall extends SuperChipForCall {
    public final static String NAME_PROCESS_TF = "tfkey";

    @Override
    protected Class getProviderClass() {
        return TFProcessProvider.class;
    }

    @Override
    public String getChipName() {
        return NAME_PROCESS_TF;
    }

    @Override
    public int getChipType() {
        return 2;
    }
}
