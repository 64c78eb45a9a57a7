/*
 * Stand-in for the AppFlood ad SDK (an ad service that can't be had here): it shows no ads and
 * only logs what it is handed.
 */
package com.appflood;

import android.content.Context;
import android.util.Log;

public class AppFlood {

	private AppFlood() {
	}

	public static void initialize(Context ctx, String appId, String secret, int adType) {
		Log.i("AppFlood", "initialize " + appId + ", ad types " + adType);
	}

	public static void destroy() {
	}
}
