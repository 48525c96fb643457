/*
 * Base for a chip reached through a ContentProvider in another process. Each request becomes a
 * ContentResolver.call on the provider class that the subclass names through getProviderClass.
 * setContext must run before any call, because the provider lookup and the caller's package name
 * both come from context. getJniApiBinder asks the provider for its chip Bundles and unpacks the
 * list.
 */
package com.ralvalor.multichip.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralvalor.multichip.param.JniApiParam;

import java.util.List;

/**
 * 芯片运行在自己的进程中（包名:芯片名），通过该进程中的ContentProvider（getProviderClass()）调用。
 */
public abstract class SuperChipForCall implements IChipForCall {
    private static final String TAG = "SuperChipForCall";
    protected Context context;

    protected abstract Class getProviderClass();

    @Override
    public Bundle callMethod(String method, String packageName, Bundle param) {
        return callProvider(method, packageName, param);
    }

    @Override
    public boolean isCanUse() {
        return true;
    }

    @Override
    public List<Bundle> getJniApiBinder() {
        if (!isCanUse()) {
            Log.e(TAG, getChipName() + " can not use");
            return null;
        }
        Bundle result = callProvider(SuperProcessProvider.METHOD_GET_JNIAPI_BINDER, context.getPackageName(), null);
        if (result == null) {
            return null;
        }
        // The Bundle came from another process, so it needs a class loader that knows JniApiParam
        // before getParcelableArrayList can rebuild the entries.
        result.setClassLoader(JniApiParam.class.getClassLoader());
        return result.getParcelableArrayList(SuperProcessProvider.KEY_BUNDLE_LIST);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    private Bundle callProvider(String method, String packageName, Bundle param) {
        try {
            // The authority comes from the package manager's record of the provider class. Any
            // exception, here or in the call, is logged and turns into null.
            ProviderInfo info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, getProviderClass()), 0);
            return context.getContentResolver().call(Uri.parse("content://" + info.authority), method, packageName, param);
        } catch (Exception e) {
            Log.e(TAG, getChipName() + " call " + method + " fail: " + e);
            return null;
        }
    }
}
