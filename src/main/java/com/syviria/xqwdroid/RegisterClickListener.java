/*
 * Validates the registration form on click and, if it passes, starts a RegisterTask that posts the
 * user name, password, email, captcha and session id to the user center. The checks run in order:
 * all fields present, then minimum lengths, then the two password entries matching. The first
 * failure shows a message and stops. The listener keeps the dialog and callback that RegisterTask
 * uses once the result arrives.
 */
package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.common.util.StringUtils;

import java.util.LinkedHashMap;

final class RegisterClickListener implements View.OnClickListener {
    final Context context;
    final EditText usernameField;
    final EditText passwordField;
    final EditText emailField;
    final EditText captchaField;
    final EditText repeatPasswordField;
    /**
     * Sent as Register-SessionId alongside the captcha answer.
     */
    final String sessionId;
    final AlertDialog dialog;
    final Runnable onRegistered;

    RegisterClickListener(Context context, EditText usernameField,
                          EditText passwordField, EditText emailField,
                          EditText captchaField, EditText repeatPasswordField,
                          String sessionId, AlertDialog dialog,
                          Runnable callback) {
        this.context = context;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.emailField = emailField;
        this.captchaField = captchaField;
        this.repeatPasswordField = repeatPasswordField;
        this.sessionId = sessionId;
        this.dialog = dialog;
        this.onRegistered = callback;
    }

    final void showMessage(String message) {
        UiUtil.showMessage(context, message);
    }


    public final void onClick(View v) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String email = emailField.getText().toString();
        String captcha = captchaField.getText().toString();
        // User name, email and captcha go through isBlank, while the password goes through
        // isEmpty.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(email) || StringUtils.isBlank(captcha)
                || StringUtils.isEmpty(password)) {
            showMessage("所有信息(用户名、密码、Email、验证码)都是必填的");
            return;
        } else if (username.length() < 3 || password.length() < 6) {
            showMessage("用户名和密码都不能少于6个字符");
            return;
        } else if (!password.equals(repeatPasswordField.getText().toString())) {
            showMessage("两遍密码不一致");
            return;
        }
        ProgressDialog progressDialog = UiUtil.showProgress(context);
        LinkedHashMap hashMap = new LinkedHashMap();
        // Only the user name is URL-encoded; the charset parameter declares UTF-8.
        UiUtil.putParam(hashMap, "Register-UserName", StringUtils.urlEncode(username));
        UiUtil.putParam(hashMap, "Register-Password", password);
        UiUtil.putParam(hashMap, "Register-Email", email);
        UiUtil.putParam(hashMap, "Register-SessionId", sessionId);
        UiUtil.putParam(hashMap, "Register-Captcha", captcha);
        UiUtil.putParam(hashMap, "Register-Charset", "UTF-8");
        new RegisterTask(this, hashMap, progressDialog, username).
                execute(new Void[0]);
    }
}
