/*
 * Entry provider of the network VHSM process. "SetvhsmCustomPath" stores its path in the
 * "net_vhsm" shared preferences, and onCreate applies it again to NetVhsmJniApi, so the path
 * outlives a process restart. VhsmInit handles initialisation and server info. The chip list holds
 * one JniApiParam, built from VhsmInit's card id once that id is non-empty.
 */
package com.ralvalor.multichip.process.vhsm.net;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.param.VhsmInitParam;
import com.ralvalor.multichip.process.SuperProcessProvider;

import java.util.Collections;
import java.util.List;

/**
 * 网络VHSM进程（:netVhsm）的入口
 */
public class NetVhsmProcessProvider extends SuperProcessProvider {
    private static final String SP_NAME_NET_VHSM = "net_vhsm";

    /**
     * VHSM库的状态在上次 SetvhsmCustomPath 所设的路径下
     */
    @Override
    public boolean onCreate() {
        // When no path was ever stored, nothing is applied.
        String path = getContext().getSharedPreferences(SP_NAME_NET_VHSM, Context.MODE_PRIVATE).getString("path", null);
        if (path != null) {
            NetVhsmJniApi.jniapi.SetCustomPath(path);
        }
        return true;
    }

    /**
     * 初始化后，网络VHSM的卡号即芯片的JniApiParam
     */
    @Override
    protected List<Bundle> getJniApiBinder() {
        String cardId = VhsmInit.getNetVhsmCardId();
        if (TextUtils.isEmpty(cardId)) {
            // Before a card id exists, the list is null rather than empty.
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("JniApiParam", new JniApiParam(cardId, new NetVhsmChipForCall().getChipType()));
        return Collections.singletonList(bundle);
    }

    @Override
    protected Bundle callMethod(String method, String packageName, Bundle param) {
        // Set before any getParcelable, so VhsmInitParam and VhsmServerInfo can be unmarshalled
        // from a Bundle sent by another process.
        param.setClassLoader(VhsmInitParam.class.getClassLoader());
        Bundle result = new Bundle();
        if ("SetvhsmCustomPath".equals(method)) {
            // The path is saved asynchronously by apply before it is passed to the library, and it
            // stays saved even if SetCustomPath then fails. A null path removes the stored key.
            getContext().getSharedPreferences(SP_NAME_NET_VHSM, Context.MODE_PRIVATE).edit()
                    .putString("path", param.getString("path")).apply();
            result.putInt("ret", NetVhsmJniApi.jniapi.SetCustomPath(param.getString("path")));
        } else if ("initVhsm".equals(method)) {
            result.putInt("ret", VhsmInit.initVhsm(param.getInt("type"), param.getParcelable("VhsmInitParam")));
        } else if ("setServerInfo".equals(method) || "updateServerInfo".equals(method)) {
            result.putInt("ret", VhsmInit.setServerInfo(param.getParcelable("VhsmServerInfo")));
        } else if ("getVhsmVirtuallyId".equals(method)) {
            // ret is 0 even when the card id is still null or empty.
            result.putInt("ret", 0);
            result.putString("cardId", VhsmInit.getNetVhsmCardId());
        } else {
            return super.callMethod(method, packageName, param);
        }
        return result;
    }
}
