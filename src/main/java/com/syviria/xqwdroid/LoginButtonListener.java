package com.syviria.xqwdroid;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.syviria.xqwdroid.data.Account;

/**
 * The login dialog's login button: a password login, or a Weibo login, through the Weibo login
 * page when the account holds no token yet.
 */
final class LoginButtonListener implements View.OnClickListener, Runnable {
	final Context context;
	final RadioButton rbPassword;
	final Account account;
	final View.OnClickListener passwordLogin;
	final Runnable weiboLogin;
	final View.OnClickListener passwordMode;

	LoginButtonListener(Context context, RadioButton rbPassword, Account account,
			View.OnClickListener passwordLogin, Runnable weiboLogin,
			View.OnClickListener passwordMode) {
		this.context = context;
		this.rbPassword = rbPassword;
		this.account = account;
		this.passwordLogin = passwordLogin;
		this.weiboLogin = weiboLogin;
		this.passwordMode = passwordMode;
	}

	@Override
	public final void onClick(View v) {
		if (rbPassword.isChecked()) {
			passwordLogin.onClick(v);
		} else if (account.accessToken.length() == 0) {
			WeiboHelper.showLogin(context, account, null, weiboLogin, this);
		} else {
			weiboLogin.run();
		}
	}

	/**
	 * The Weibo login page was cancelled: back to password mode.
	 */
	@Override
	public final void run() {
		passwordMode.onClick(null);
	}
}
