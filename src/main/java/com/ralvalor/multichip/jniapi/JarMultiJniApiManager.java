/*
 * Finds, in the main process, the chip whose card id matches the caller's and wraps its binder in
 * a JarJniApiProxy. The chip list comes from GetMultiJniApiBinder as Bundles, each holding a
 * JniApiParam under "JniApiParam" and the chip's IBinder under "Binder".
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.multichip.GetMultiJniApiBinder;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.param.JniApiParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 主进程内按卡号找到芯片：经本应用的 GetMultiJniApiBinder 列出芯片，取卡号相同的芯片binder。
 */
public class JarMultiJniApiManager {
    private static JarMultiJniApiManager instance;

    private JarMultiJniApiManager() {
    }

    public static synchronized JarMultiJniApiManager getInstance() {
        if (instance == null) {
            instance = new JarMultiJniApiManager();
        }
        return instance;
    }

    /**
     * @return (0, 该卡芯片的代理)；没有该卡号、带binder的芯片时（如网络VHSM）为 (-1, null)
     */
    public Pair<Integer, JarJniApiProxy> make(Context context, String cardId) {
        try {
            // The returned list is copied into a new ArrayList, so the loop runs over a snapshot.
            List<Bundle> chips = new ArrayList<>(GetMultiJniApiBinder.getInstance(context).getMultiJniApi());
            for (Bundle chip : chips) {
                JniApiParam param = chip.getParcelable("JniApiParam");
                IJniApi api = IJniApi.Stub.asInterface(chip.getBinder("Binder"));
                // The first Bundle with a matching card id and a non-null binder wins. Bundles
                // without a param or binder are passed over, and a RemoteException ends the scan
                // with (-1, null).
                if (param != null && param.cardId.equals(cardId) && api != null) {
                    return Pair.create(0, new JarJniApiProxy(api));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Pair.create(-1, null);
    }
}
