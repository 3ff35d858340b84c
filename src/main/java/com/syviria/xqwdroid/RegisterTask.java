/*
 * Posts the registration parameters to the user center's register command in the background and
 * returns the REGISTER-RESULT value. onPostExecute, on the UI thread, turns that value into a
 * message. Only "ok" dismisses the registration dialog, and only "expired" runs the owner's
 * callback. Every other code just shows a message and leaves the dialog open for another try.
 */
package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.syviria.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

final class RegisterTask extends AsyncTask {
    final RegisterClickListener owner;
    final LinkedHashMap params;
    final ProgressDialog progressDialog;
    final String username;

    RegisterTask(RegisterClickListener registerClickListener,
                 LinkedHashMap params,
                 ProgressDialog progressDialog, String username) {
        this.owner = registerClickListener;
        this.params = params;
        this.progressDialog = progressDialog;
        this.username = username;
    }

    private String submitRegistration() {
        HashMap responseMap = new HashMap();
        String result = null;
        try {
            HttpUtil.post("https://www.usercenter.example/users/?cmd=register", params, null, responseMap);
            // Read inside the try, so an IOException leaves result null, which onPostExecute
            // reports as the user center being unreachable.
            result = UiUtil.getValue(responseMap, "REGISTER-RESULT");
        } catch (IOException e) {
            WeiboHelper.logError(e);
        }
        return result;
    }


    protected final Object doInBackground(Object[] params) {
        return submitRegistration();
    }

    protected final void onPostExecute(Object results) {
        String resultStr = (String) results;
        progressDialog.dismiss();
        if (resultStr == null) {
            owner.showMessage("无法访问用户中心，请稍后再试");
        } else if (resultStr.equals("ok")) {
            // Shows the raw typed user name held by the task, not the URL-encoded form that was
            // sent.
            owner.showMessage("您已成功注册了帐号[" + username + "]，现在就可以登录了");
            owner.dialog.dismiss();
        } else if (resultStr.equals("empty")) {
            owner.showMessage("所有信息(用户名、密码、Email、验证码)都是必填的");
        } else if (resultStr.equals("email")) {
            owner.showMessage("Email不符合规格");
        } else if (resultStr.equals("tooshort")) {
            owner.showMessage("用户名和密码都不能少于6个字符");
        } else if (resultStr.equals("toolong")) {
            owner.showMessage("用户名不能超过15个字符");
        } else if (resultStr.equals("username")) {
            owner.showMessage("已经存在同样的用户名");
        } else if (resultStr.equals("captcha")) {
            owner.showMessage("验证码错误，请重新输入");
        } else if (resultStr.equals("expired")) {
            owner.showMessage("验证码已过期，请重新输入");
            // Runs the callback that was passed to RegisterClickListener; no other result does so.
            owner.onRegistered.run();
        } else {
            owner.showMessage("非常抱歉，用户中心故障，请稍后再试……");
        }
    }
}
