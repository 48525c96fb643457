/*
 * Two static helpers query PackageManager: one reports whether a package is installed, the other
 * builds a SHA-1 fingerprint of a package's first signing certificate. Both print a failed
 * lookup's stack trace and return false or null instead of throwing.
 */
package com.ralvalor.multichip.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.security.MessageDigest;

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

	/**
	 * @return 应用签名证书的SHA-1指纹，冒号分隔的大写十六进制（如 "B2:E0:..."）；取不到时返回null
	 */
	public static String getCertFingerStr(Context context, String pkg) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			// Only the first signature is hashed, so a package with several signers is
			// fingerprinted by index 0 alone.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// A colon goes before every byte but the first, so a 20-byte digest gives 59
				// characters.
				if (sb.length() > 0) {
					sb.append(':');
				}
				// A negative byte is printed unsigned, so -1 becomes "FF" and 10 becomes "0A".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
