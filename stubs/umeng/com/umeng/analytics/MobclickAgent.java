// Stand-in for Umeng's analytics SDK (not served with these members): records the calls in the log only.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public final class MobclickAgent {
	public static void onError(Context context) {
		Log.d("MobclickAgent", "onError " + context.getPackageName());
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "onPause " + context.getPackageName());
	}

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "onResume " + context.getPackageName());
	}
}
