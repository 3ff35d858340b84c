package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.CheckBox;

import com.common.util.StringUtils;
import com.mirezo.util.ByteQueue;
import com.syviria.util.HttpUtil;
import com.syviria.xqwdroid.data.Account;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One arena command for GameServer.request. run() starts it, directly or as the login dialog's
 * callback; the reply is handled on the UI thread.
 */
final class ArenaRequestTask extends AsyncTask<Void, Void, String> implements Runnable {
	final GameActivity activity;
	final Account account;
	final String cmd;
	final MessageSink sink;
	final Runnable onFail;
	final boolean showProgress;
	/**
	 * Set when the login dialog was shown: its "remember" box.
	 */
	CheckBox rememberBox;
	private ProgressDialog progress;
	private String arenaResult;

	ArenaRequestTask(GameActivity activity, Account account, String cmd, MessageSink sink,
			Runnable onFail, boolean showProgress) {
		this.activity = activity;
		this.account = account;
		this.cmd = cmd;
		this.sink = sink;
		this.onFail = onFail;
		this.showProgress = showProgress;
	}

	@Override
	public final void run() {
		if (rememberBox != null) {
			// Just logged in: keep the login, or forget it.
			account.remember = rememberBox.isChecked();
			activity.prefs.edit()
					.putString("username", account.remember ? account.userName : "")
					.putString("password", account.remember ? account.cookie : "")
					.putBoolean("remember", account.remember).commit();
		}
		if (showProgress) {
			progress = GameServer.createProgressDialog(activity);
		}
		execute();
	}

	@Override
	protected final String doInBackground(Void... params) {
		LinkedHashMap headers = new LinkedHashMap();
		UiUtil.putParam(headers, "Login-UserName", StringUtils.urlEncode(account.userName));
		UiUtil.putParam(headers, "Login-Cookie", account.cookie);
		HashMap respHeaders = new HashMap();
		ByteQueue body = new ByteQueue();
		try {
			HttpUtil.request("http://www.chess-portal.example/xqarena/?cmd=" + cmd.replace(' ', '+'), headers, body,
					respHeaders);
			arenaResult = UiUtil.getValue(respHeaders, "ARENA-RESULT");
			return body.decode("UTF-8");
		} catch (IOException e) {
			WeiboHelper.logError(e);
			return null;
		}
	}

	@Override
	protected final void onPostExecute(String result) {
		if (progress != null) {
			progress.dismiss();
		}
		if ("login".equals(arenaResult)) {
			// The cookie is no longer valid: log in again, then send the command again.
			account.cookie = "";
			GameServer.request(activity, account, cmd, sink, onFail, showProgress);
		} else if (result != null && "ok".equals(arenaResult)) {
			sink.showMessage(result);
		} else if (onFail != null) {
			onFail.run();
		} else {
			activity.showToast("无法访问用户中心，请稍后再试", true);
		}
	}
}
