/*
 * Asks the user center to log in with the account's Weibo access token and id, then acts on
 * LOGIN-RESULT on the UI thread. "login" with both a user name and a cookie fills the account and
 * the form fields and fires the owner's first click listener. "register" with a screen name stores
 * the name and opens the Weibo register dialog with an ApplyLoginResultRunnable, which finishes
 * the same way. "auth" and missing data show errors. The response map is filled in the background
 * and read only afterwards.
 */
package com.syviria.xqwdroid;

import android.os.AsyncTask;

import com.common.util.StringUtils;
import com.syviria.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

final class WeiboLoginTask extends AsyncTask {
    final WeiboLoginRunnable owner;
    private HashMap responseMap = new HashMap();

    WeiboLoginTask(WeiboLoginRunnable loginRunnable) {
        this.owner = loginRunnable;
    }

    /**
     * 用微博授权信息向用户中心请求登录
     */
    private Void requestWeiboLogin() {
        LinkedHashMap paramMap = new LinkedHashMap();
        UiUtil.putParam(paramMap, "Login-AccessToken", owner.account.accessToken);
        UiUtil.putParam(paramMap, "Login-WeiboId", owner.account.weiboId);
        UiUtil.putParam(paramMap, "Login-Charset", "UTF-8");
        try {
            // 获取服务器端返回的信息
            HttpUtil.post("https://www.usercenter.example/users/?cmd=weibo", paramMap, null, responseMap);
        } catch (IOException e) {
            // Errors are only logged; if LOGIN-RESULT is then missing, the unreachable message is
            // shown.
            WeiboHelper.logError(e);
        }
        return null;
    }

    private void showMessage(String message) {
        UiUtil.showMessage(owner.context, message);
    }

    protected final Object doInBackground(Object[] params) {
        return requestWeiboLogin();
    }

    protected final void onPostExecute(Object result) {
        owner.dialog.dismiss();
        String stat = UiUtil.getValue(responseMap, "LOGIN-RESULT");
        if (stat == null) {
            showMessage("无法访问用户中心，请稍后再试");
        } else {
            if (stat.equals("register")) {
                String screenName = UiUtil.getValue(responseMap, "LOGIN-SCREENNAME");
                // Without a screen name, the register case falls through to the generic failure
                // message.
                if (screenName != null) {
                    owner.account.screenName = StringUtils.urlDecode(screenName);
                    UiUtil.showWeiboRegisterDialog(owner.context, owner.account, new
                            ApplyLoginResultRunnable(this));
                    return;
                }
            } else {
                if (stat.equals("login")) {
                    String username = UiUtil.getValue(responseMap, "LOGIN-USERNAME");
                    String cookie = UiUtil.getValue(responseMap, "LOGIN-COOKIE");
                    if (username != null && cookie != null) {
                        // The user name arrives URL-encoded and is decoded, while the cookie is
                        // stored as sent.
                        owner.account.userName = StringUtils.urlDecode(username);
                        owner.account.cookie = cookie;
                        owner.usernameField.setText(owner.account.userName);
                        owner.passwordField.setText(owner.account.cookie);
                        // Passes a null View, since no real click happened.
                        owner.clickListeners[0].onClick(null);
                        return;
                    }
                    showMessage("非常抱歉，用户中心故障，请稍后再试……");
                    return;
                }
                if (stat.equals("auth")) {
                    showMessage("微博登录失败，请稍后再试");
                    return;
                }
            }
            showMessage("非常抱歉，用户中心故障，请稍后再试……");
        }
    }
}
