/*
 * Each call is forwarded to the binder with handle 0, and a RemoteException is logged and turned
 * into ERROR_REMOTE.
 */
package com.ralvalor.multichip.jniapi;

import android.os.RemoteException;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.IJniApi;

/**
 * 一张卡的芯片binder的调用；芯片binder用自己的设备句柄，这里传的句柄不被使用。
 */
public class JarJniApiProxy {
    /**
     * Returned when the binder call itself fails, in place of the remote result.
     */
    private static final int ERROR_REMOTE = -1;

    private final IJniApi api;

    JarJniApiProxy(IJniApi api) {
        this.api = api;
    }

    public int GetPinTryCount(int pinRole) {
        try {
            // Handle 0 is a placeholder, since the chip binder uses its own handle.
            return api.GetPinTryCount(0, pinRole);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR_REMOTE;
        }
    }

    public int GetDevInfo(XDJA_DEVINFO devInfo) {
        try {
            return api.GetDevInfo(0, devInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR_REMOTE;
        }
    }
}
