package com.ralvalor.multichip.process.tfcard;

import android.content.Context;
import android.os.Bundle;

import com.ralvalor.multichip.process.SuperJniApiHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * TF卡的处理：读取当前TF卡信息，处理TF卡的移除和挂载。
 */
public class TFJniApiHandle extends SuperJniApiHandle {
    private static TFJniApiHandle instance;

    public static synchronized TFJniApiHandle getInstance() {
        if (instance == null) {
            instance = new TFJniApiHandle();
        }
        return instance;
    }

    @Override
    protected List<Bundle> load(Context context) {
        return getCurrentTFCardInfo(context);
    }

    public synchronized List<Bundle> getCurrentTFCardInfo(Context context) {
        List<Bundle> list = new ArrayList<>();
        add(context, list, TFJniApiBinder.getInstance(context).getJniApiBundle());
        return list;
    }

    /**
     * The removed medium was the TF card when the card no longer answers: its removal is announced
     * and the binder's client proxies are told.
     */
    public synchronized void handleMediaRemoved(Context context) {
        TFJniApiBinder binder = TFJniApiBinder.getInstance(context);
        if (binder.getJniApiParam() == null && removeAll(context, binder.getChipType())) {
            binder.notifyClientProxyDeath();
        }
    }

    /**
     * A new medium may be a TF card: a TF card that answers is announced.
     */
    public void handleMediaMounted(Context context) {
        getCurrentTFCardInfo(context);
    }
}
