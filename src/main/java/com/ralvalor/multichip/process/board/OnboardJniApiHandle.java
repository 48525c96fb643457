/*
 * Keeps one OnboardJniApiBinder per onboard chip index in a singleton and builds the chip Bundle
 * list whenever SuperJniApiHandle loads. Binders are created for new indices and reused across
 * loads.
 */
package com.ralvalor.multichip.process.board;

import android.content.Context;
import android.os.Bundle;

import com.ralvalor.multichip.process.SuperJniApiHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * 板载芯片的处理：每个板载芯片一个binder。
 */
public class OnboardJniApiHandle extends SuperJniApiHandle {
    private static OnboardJniApiHandle instance;
    private final List<OnboardJniApiBinder> binders = new ArrayList<>();

    public static synchronized OnboardJniApiHandle getInstance() {
        if (instance == null) {
            instance = new OnboardJniApiHandle();
        }
        return instance;
    }

    @Override
    protected List<Bundle> load(Context context) {
        return getAllJniApiParams(context);
    }

    public synchronized List<Bundle> getAllJniApiParams(Context context) {
        int devNum = OnboardJniApiBinder.getDevNum();
        // Only indices past the current list get new binders. Example: with 2 binders, devNum 3
        // adds index 2; a later devNum of 1 keeps all three but reads only index 0.
        for (int index = binders.size(); index < devNum; index++) {
            binders.add(new OnboardJniApiBinder(context, index));
        }
        List<Bundle> list = new ArrayList<>();
        for (int index = 0; index < devNum; index++) {
            // add skips a null Bundle from a chip that did not answer, and announces a card id it
            // has not seen before.
            add(context, list, binders.get(index).getJniApiBundle());
        }
        return list;
    }
}
