// Stand-in for Umeng's update service (not served): there is no update server, so no update is ever found.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public final class UmengUpdateAgent {
	private static boolean updateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void update(Context context) {
		Log.d("UmengUpdateAgent", "no update for " + context.getPackageName()
				+ (updateOnlyWifi ? " (Wi-Fi only)" : ""));
	}
}
