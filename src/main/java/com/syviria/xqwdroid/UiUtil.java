package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.syviria.xqwdroid.data.Account;

import java.util.ArrayList;
import java.util.Map;

final class UiUtil {
	static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	static ProgressDialog showProgress(Context context) {
		return GameServer.createProgressDialog(context);
	}

	/**
	 * Request headers map a name to a list of values; a null value is left out.
	 */
	static void putParam(Map params, String name, String value) {
		if (value != null) {
			ArrayList<String> values = new ArrayList<String>();
			values.add(value);
			params.put(name, values);
		}
	}

	/**
	 * Response headers are keyed by upper-case names.
	 */
	static String getValue(Map headers, String name) {
		return (String) headers.get(name);
	}

	/**
	 * Asks a new Weibo user for a user-centre name, the screen name offered. LoginClickListener
	 * with an unchecked password radio sends the name with the Weibo token and no password, so the
	 * user centre creates the account; on "login" it closes this dialog and runs onLogin.
	 */
	static void showWeiboRegisterDialog(Context context, Account account, Runnable onLogin) {
		View view = LayoutInflater.from(context).inflate(R.layout.weibo_register,
				DialogHost.contentParent);
		EditText nameField = (EditText) view.findViewById(R.id.weibo_username);
		nameField.setText(account.screenName);
		AlertDialog dialog = ((DialogHost) context).createBuilder().setTitle("设置用户名")
				.setMessage("请为您的微博帐号设置一个象棋巫师用户名").setView(view)
				.setPositiveButton("确定", null).setNegativeButton("取消", null).show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LoginClickListener(
				context, nameField, nameField, new RadioButton(context), account, dialog, onLogin));
	}
}
