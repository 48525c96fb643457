/*
 * Base ContentProvider for a chip process, whose only working entry point is call; query, insert,
 * update, delete and getType return null or 0. A call naming METHOD_GET_JNIAPI_BINDER returns the
 * subclass's chip Bundles under KEY_BUNDLE_LIST. Any other method name goes to callMethod, with
 * arg passed as the package name.
 */
package com.ralvalor.multichip.process;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 芯片进程的入口：SuperChipForCall 经 ContentResolver.call 到这里。
 * "getJniApiBinder" 返回芯片的Bundle列表（每个含 JniApiParam 和芯片的binder），其它方法交给 callMethod。
 */
public abstract class SuperProcessProvider extends ContentProvider {
    public static final String METHOD_GET_JNIAPI_BINDER = "getJniApiBinder";
    public static final String KEY_BUNDLE_LIST = "BundleList";

    /**
     * @return 芯片没有可用的binder时返回null
     */
    protected List<Bundle> getJniApiBinder() {
        // Default for a subclass that does not override it: call then returns null, which
        // SuperChipForCall also treats as no chips.
        return null;
    }

    protected Bundle callMethod(String method, String packageName, Bundle param) {
        Bundle result = new Bundle();
        // Default reply for a method that a subclass does not handle.
        result.putInt("ret", -10027);
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_GET_JNIAPI_BINDER.equals(method)) {
            return callMethod(method, arg, extras);
        }
        List<Bundle> list = getJniApiBinder();
        if (list == null) {
            return null;
        }
        Bundle result = new Bundle();
        // Copied because Bundle.putParcelableArrayList takes an ArrayList, not a List.
        result.putParcelableArrayList(KEY_BUNDLE_LIST, new ArrayList<>(list));
        return result;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; no set-up happens here.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
