/*
 * Validates the login form on click and, if it is complete, starts a LoginTask that posts the
 * account's Weibo token and id plus the typed user name to the user center; in password mode the
 * password is sent too. The listener holds the state that LoginTask reads back on the UI thread:
 * the account it updates, the dialog it dismisses and the callback it runs on success. The
 * progress dialog is shown here and dismissed by the task.
 */
package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.common.util.StringUtils;
import com.syviria.xqwdroid.data.Account;

import java.util.LinkedHashMap;

final class LoginClickListener implements View.OnClickListener {
    final Context context;
    final EditText usernameField;
    final EditText passwordField;
    final RadioButton rbPassword;
    final Account account;
    final AlertDialog dialog;
    final Runnable onLoggedIn;

    LoginClickListener(Context context, EditText usernameField,
                       EditText passwordField, RadioButton rbPassword,
                       Account account, AlertDialog dialog,
                       Runnable callback) {
        this.context = context;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.rbPassword = rbPassword;
        this.account = account;
        this.dialog = dialog;
        this.onLoggedIn = callback;
    }

    final void showMessage(String message) {
        UiUtil.showMessage(context, message);
    }

    public final void onClick(View view) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // The radio button picks the mode. Password mode needs both fields non-empty, while the
        // other mode needs only a user name of at least 3 characters, so "ab" is rejected and
        // "abc" passes.
        boolean isPasswordMode = rbPassword.isChecked();
        boolean inputComplete = isPasswordMode ? username.length() != 0 &&
                password.length() != 0 : username.length() >= 3;
        if (!inputComplete) {
            showMessage(isPasswordMode ? "用户名和密码不能为空" : "用户名不能少于6个字符");
            return;
        }
        ProgressDialog progressDialog = UiUtil.showProgress(context);
        LinkedHashMap paramMap = new LinkedHashMap();
        UiUtil.putParam(paramMap, "Login-AccessToken", account.accessToken);
        UiUtil.putParam(paramMap, "Login-WeiboId", account.weiboId);
        // Only the user name is URL-encoded; the password is sent as typed.
        UiUtil.putParam(paramMap, "Login-UserName", StringUtils.urlEncode(username));
        if (isPasswordMode) {
            UiUtil.putParam(paramMap, "Login-Password", password);
        }
        UiUtil.putParam(paramMap, "Login-Charset", "UTF-8");
        new LoginTask(this, paramMap, progressDialog, username).
                execute(new Void[0]);
    }
}
