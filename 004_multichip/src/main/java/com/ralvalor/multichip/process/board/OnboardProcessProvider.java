package com.ralvalor.multichip.process.board;

import android.os.Bundle;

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
}
