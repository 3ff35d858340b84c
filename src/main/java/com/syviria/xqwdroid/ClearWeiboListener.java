/*
 * Forgets the stored Weibo login by emptying the account's id, screen name and token in memory and
 * the three matching saved preference keys, then notifies the user and disables the button that
 * was clicked.
 */
package com.syviria.xqwdroid;

import android.view.View;
import android.widget.Button;

final class ClearWeiboListener implements View.OnClickListener {
	final GameActivity activity;
	final Button button;
	
	ClearWeiboListener(GameActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}

	@Override
	public final void onClick(View v) {
		// The chained assignment empties weiboId and screenName, and accessToken is then set to
		// that same empty value.
		activity.account.weiboId = activity.account.screenName = "";
		activity.account.accessToken = activity.account.screenName;
		activity.prefs.edit().putString("access_token", "").
				putString("weibo_uid", "").
				putString("screen_name", "").commit();
		activity.showMessage("微博信息已清除");
		button.setEnabled(false);
	}
}
