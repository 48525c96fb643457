/*
 * Provides one static lookup that hands back the Uri returned by ForCallProvider for a Context.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.net.Uri;

import com.ralvalor.jar.forcallprovider.ForCallProvider;

public class GetCallUri {

    public static Uri getUri(Context context) {
        return ForCallProvider.onlyGetProxyProviderUri(context);
    }
}
