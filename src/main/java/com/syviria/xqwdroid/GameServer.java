package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.syviria.xqwdroid.data.Account;

/**
 * The arena server, the user-centre login in front of it, and feedback.
 */
final class GameServer {
	/**
	 * Sends cmd to the arena with the account's login, first through the login dialog when the
	 * account holds no cookie. The reply goes to sink; a failure runs onFail, or shows a toast
	 * when onFail is null; cancelling the login dialog runs onFail too. showProgress shows a
	 * progress dialog while the request runs.
	 */
	static void request(GameActivity activity, Account account, String cmd,
			MessageSink sink, Runnable onFail, boolean showProgress) {
		ArenaRequestTask task = new ArenaRequestTask(activity, account, cmd, sink, onFail,
				showProgress);
		if (account.cookie == null || account.cookie.length() == 0) {
			showLogin(activity, account, task, onFail);
		} else {
			task.run();
		}
	}

	private static void showLogin(GameActivity activity, Account account, ArenaRequestTask task,
			Runnable onFail) {
		View view = LayoutInflater.from(activity).inflate(R.layout.login_dialog,
				DialogHost.contentParent);
		EditText usernameField = (EditText) view.findViewById(R.id.login_username);
		EditText passwordField = (EditText) view.findViewById(R.id.login_password);
		RadioButton rbPassword = (RadioButton) view.findViewById(R.id.login_mode_password);
		RadioButton rbWeibo = (RadioButton) view.findViewById(R.id.login_mode_weibo);
		task.rememberBox = (CheckBox) view.findViewById(R.id.login_remember);
		task.rememberBox.setChecked(account.remember);
		usernameField.setText(account.userName);
		AlertDialog dialog = activity.createBuilder().setTitle("登录用户中心").setView(view)
				.setPositiveButton("登录", null).setNeutralButton("注册", null)
				.setNegativeButton("取消", null)
				.setOnCancelListener(new CancelCallbackListener(onFail)).show();
		LoginClickListener loginListener = new LoginClickListener(activity, usernameField,
				passwordField, rbPassword, account, dialog, task);
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在用微博帐号登录，请稍等...");
		Runnable weiboLogin = new WeiboLoginRunnable(progress, activity, account, usernameField,
				passwordField, new View.OnClickListener[] {loginListener});
		View.OnClickListener passwordMode = new SelectPasswordModeListener(rbWeibo, rbPassword,
				passwordField, usernameField);
		rbPassword.setOnClickListener(passwordMode);
		rbWeibo.setOnClickListener(new SelectWeiboModeListener(rbWeibo, rbPassword,
				passwordField, account, activity, usernameField));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LoginButtonListener(
				activity, rbPassword, account, loginListener, weiboLogin, passwordMode));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				new RegisterButtonListener(activity));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new CancelButtonListener(dialog));
	}

	static ProgressDialog createProgressDialog(Context context) {
		return createProgressDialog(context, "正在连接服务器，请稍等...");
	}

	static ProgressDialog createProgressDialog(Context context, String message) {
		return ProgressDialog.show(context, null, message);
	}

	/**
	 * Opens the feedback panel; emails[0] holds the email address it offers and keeps.
	 */
	static void sendEmails(GameActivity activity, String[] emails) {
		View view = LayoutInflater.from(activity).inflate(R.layout.suggestion_panel,
				DialogHost.contentParent);
		AlertDialog dialog = activity.createBuilder().setTitle("意见反馈").setView(view)
				.setPositiveButton("发送", null).setNegativeButton("取消", null).show();
		SuggestionPanel panel = new SuggestionPanel(activity, emails, dialog, view);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(panel);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new CancelButtonListener(dialog));
		panel.refreshCaptcha.run();
	}
}
