/*
 * Entry provider of the covered-card process. Every call through call is counted in a static
 * counter that getCallingFlag exposes, so other code can see whether a call is still being
 * answered. CCJniApiHandle supplies the chip list. "CcSetLogFlag" is answered in-process by
 * running CCHandleReceiver with its method set to "SetLogFlag".
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.multichip.process.SuperProcessProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 覆盖卡进程（:coveredcard）的入口
 */
public class CCProcessProvider extends SuperProcessProvider {
    /**
     * Static and atomic, so concurrent binder threads of this process share one count.
     */
    private static final AtomicInteger callingFlag = new AtomicInteger();

    /**
     * @return how many calls this provider is answering now; 0 when none
     */
    public static int getCallingFlag() {
        return callingFlag.get();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        callingFlag.incrementAndGet();
        // The finally decrements even when super.call throws, so a failed call never leaves the
        // count above zero.
        try {
            return super.call(method, arg, extras);
        } finally {
            callingFlag.decrementAndGet();
        }
    }

    @Override
    protected List<Bundle> getJniApiBinder() {
        return CCJniApiHandle.getInstance().getJniApiBinder(getContext());
    }

    /**
     * "CcSetLogFlag" sets the card SDK's log flag ("flag") as CCHandleReceiver's "SetLogFlag" does.
     */
    @Override
    protected Bundle callMethod(String method, String packageName, Bundle param) {
        if (!"CcSetLogFlag".equals(method)) {
            return super.callMethod(method, packageName, param);
        }
        // The caller's extras are copied into the intent, so "flag" reaches the receiver
        // unchanged. The reply is always ret 0, whatever the receiver did.
        new CCHandleReceiver().onReceive(getContext(), new Intent().putExtras(param).putExtra("method", "SetLogFlag"));
        Bundle result = new Bundle();
        result.putInt("ret", 0);
        return result;
    }
}
