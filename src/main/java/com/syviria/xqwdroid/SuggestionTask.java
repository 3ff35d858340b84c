/*
 * Submits a feedback form to the user center's suggest command in the background, sending the
 * ByteQueue data together with the form parameters, and returns the SUGGEST-RESULT value. On the
 * UI thread it dismisses the progress dialog and maps the result to a message. "ok" also closes
 * the panel's dialog, and "expired" runs the panel's captcha refresh.
 */
package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.mirezo.util.ByteQueue;
import com.syviria.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

final class SuggestionTask extends AsyncTask {
    final SuggestionPanel owner;
    /**
     * Passed to HttpUtil.postWithData as the data part, next to the parameters.
     */
    final ByteQueue session;
    final LinkedHashMap params;
    final ProgressDialog progressDialog;

    SuggestionTask(SuggestionPanel suggestionPanel, ByteQueue byteQueue,
                   LinkedHashMap linkedHashMap, ProgressDialog progressDialog) {
        this.owner = suggestionPanel;
        this.session = byteQueue;
        this.params = linkedHashMap;
        this.progressDialog = progressDialog;
    }


    private String submitSuggestion() {
        HashMap responseMap = new HashMap();
        String result = null;
        try {
            HttpUtil.postWithData("https://www.usercenter.example/users/?cmd=suggest&referer=xqwdroid",
                    session, params, null, responseMap);
            // Read inside the try, so a failed post yields null, which is shown as the user center
            // being unreachable.
            result = UiUtil.getValue(responseMap, "SUGGEST-RESULT");
        } catch (IOException e) {
            WeiboHelper.logError(e);
        }
        return result;
    }


    protected final Object doInBackground(Object[] params) {
        return submitSuggestion();
    }

    protected final void onPostExecute(Object result) {
        String suggestResult = (String) result;
        progressDialog.dismiss();
        if (suggestResult == null)
            owner.showMessage("无法访问用户中心，请稍后再试");
        else if (suggestResult.equals("ok")) {
            owner.showMessage("我们会尽快回复您的意见反馈，感谢您对我们的支持");
            owner.dialog.dismiss();
        } else if (suggestResult.equals("empty"))
            owner.showMessage("所有信息(Email、内容、验证码)都是必填的");
        else if (suggestResult.equals("email"))
            owner.showMessage("Email不符合规格");
        else if (suggestResult.equals("captcha"))
            owner.showMessage("验证码错误，请重新输入");
        else if (suggestResult.equals("expired")) {
            owner.showMessage("验证码已过期，请重新输入");
            // Only an expired captcha triggers a refresh; a wrong captcha keeps the current one.
            owner.refreshCaptcha.run();
        } else
            owner.showMessage("非常抱歉，用户中心故障，请稍后再试……");
    }
}
