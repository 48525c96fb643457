/*
 * Singleton handle that builds the covered-card chip list. load, the superclass hook, delegates to
 * getCurrentCoveredCardInfo. That method asks the CCJniApiBinder singleton for its bundle and
 * passes it through the superclass's add into a fresh list.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;
import android.os.Bundle;

import com.ralvalor.multichip.process.SuperJniApiHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * 覆盖卡的处理：打开覆盖卡并读取其信息。
 */
public class CCJniApiHandle extends SuperJniApiHandle {
    private static CCJniApiHandle instance;

    public static synchronized CCJniApiHandle getInstance() {
        if (instance == null) {
            instance = new CCJniApiHandle();
        }
        return instance;
    }

    @Override
    protected List<Bundle> load(Context context) {
        return getCurrentCoveredCardInfo(context);
    }

    /**
     * Holds the instance lock, so two refreshes never run add at the same time. Each call returns
     * a new list rather than a shared one.
     */
    public synchronized List<Bundle> getCurrentCoveredCardInfo(Context context) {
        List<Bundle> list = new ArrayList<>();
        add(context, list, CCJniApiBinder.getInstance(context).getJniApiBundle());
        return list;
    }
}
