package com.lanbemex.model;

import android.os.Build;

/**
 * Settings that Card applies before each ChannelManager is built.
 */
public class ChannelSettings {

	/**
	 * The API level from which the high-speed channels are tried (14, Android 4.0, where the Open
	 * Mobile API starts). Below it both are turned off, as ChannelManager does below 20.
	 */
	public static void configure(int minSdkVersion) {
		if (Build.VERSION.SDK_INT < minSdkVersion) {
			ChannelManager.highSpeedChannel1Used = false;
			ChannelManager.highSpeedChannel2Used = false;
		}
	}
}
