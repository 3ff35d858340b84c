/*
 * Posts the login parameters to the user center's weibo command off the UI thread and collects the
 * returned values into responseMap. Back on the UI thread it maps the LOGIN-RESULT value to a
 * message. On "login" it instead stores the user name and cookie in the account, dismisses the
 * login dialog and runs the success callback.
 */
package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.syviria.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

final class LoginTask extends AsyncTask {
    final LoginClickListener owner;
    final LinkedHashMap params;
    final ProgressDialog progressDialog;
    final String username;
    /**
     * Filled by HttpUtil.post in doInBackground and read only in onPostExecute, which AsyncTask
     * runs after the background step finishes.
     */
    private HashMap responseMap;

    LoginTask(LoginClickListener loginClickListener,
              LinkedHashMap params, ProgressDialog progressDialog,
              String username) {
        this.responseMap = new HashMap();
        this.owner = loginClickListener;
        this.params = params;
        this.progressDialog = progressDialog;
        this.username = username;
    }

    private Void requestLogin() {
        try {
            HttpUtil.post("https://www.usercenter.example/users/?cmd=weibo", params, null, responseMap);
        } catch (IOException e) {
            WeiboHelper.logError(e);
        }
        return null;
    }


    protected final Object doInBackground(Object[] params) {
        return requestLogin();
    }

    protected final void onPostExecute(Object result) {
        progressDialog.dismiss();
        String loginResult = UiUtil.getValue(responseMap, "LOGIN-RESULT");
        if (loginResult == null) {
            owner.showMessage("无法访问用户中心，请稍后再试");
        } else if (loginResult.equals("tooshort")) {
            owner.showMessage("用户名不能少于6个字符");
        } else if (loginResult.equals("toolong")) {
            owner.showMessage("用户名不能超过15个字符");
        } else if (loginResult.equals("username")) {
            owner.showMessage("已经存在同样的用户名");
        } else if (loginResult.equals("error")) {
            owner.showMessage("用户名或密码不正确");
        } else if (loginResult.equals("auth")) {
            owner.showMessage("微博登录失败，请稍后再试");
        } else if (loginResult.equals("noretry")) {
            owner.showMessage("您的密码已经连续5次输入错误，请过5分钟再做尝试");
        } else if (loginResult.equals("login")) {
            // Stores the typed user name, not a server-sent one; the cookie is null if the
            // response has no LOGIN-COOKIE.
            owner.account.userName = username;
            owner.account.cookie = UiUtil.getValue(responseMap, "LOGIN-COOKIE");
            owner.dialog.dismiss();
            owner.onLoggedIn.run();
        } else {
            owner.showMessage("非常抱歉，用户中心故障，请稍后再试……");
        }
    }
}
