package com.ralvalor.multichip.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class FuncUtils {

	public final static String PKG_SAFE_KEYSERVICE = "com.ralvalor.safekeyservice";
	private final static String PKG_SAFE_CLIENT = "com.ralvalor.safeclient";

	/**
	 * @return 是否存在应用程序
	 */
	public static boolean isApkExist(Context context, String pkg) {
		// Empty package name or null context reports the app as absent without querying
		// PackageManager.
		if (TextUtils.isEmpty(pkg) || null == context) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		try {
			// An uninstalled package throws NameNotFoundException, which is logged and falls
			// through to false.
			PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
			return null != packageInfo;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}
}
