/*
 * Watches the login WebView for navigation to the redirect page through both onPageStarted and
 * shouldOverrideUrlLoading. The first match closes the dialog and reads access_token and uid from
 * the URL fragment. It then stores both on the shared Account, runs onSuccess, and starts
 * WeiboUserTask, which later saves the login and runs onDone.
 */
package com.syviria.xqwdroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.common.util.StringUtils;
import com.syviria.xqwdroid.data.Account;

final class WeiboLoginClient extends WebViewClient {
	final ProgressBar progressBar;
	final Dialog dialog;
	final Account session;
	final Runnable onSuccess;
	final Context context;
	final Runnable onDone;
	/**
	 * Set on the first redirect so that a second callback for the same navigation returns at once.
	 */
	private boolean loginHandled;
	
	WeiboLoginClient(ProgressBar progressBar, Dialog dialog,
			Account session, Runnable onSuccess,
			Context context, Runnable onDone) {
		super();
		loginHandled = false;
		this.progressBar = progressBar;
		this.dialog = dialog;
		this.session = session;
		this.onSuccess = onSuccess;
		this.context = context;
		this.onDone = onDone;
	}
	
	private void handleRedirect(String url) {
		if (loginHandled) {
			return;
		}
		loginHandled = true;
		dialog.dismiss();
		// The fields follow '#', and turning the first '#' into '?' lets getQueryParameter read
		// them: "…weibo.htm#access_token=abc&uid=42" yields the token "abc" and the uid "42".
		Uri uri = Uri.parse(url.replaceFirst("#", "?"));
		String accessToken = uri.getQueryParameter("access_token");
		String uid = uri.getQueryParameter("uid");
		// With a blank token the dialog is still closed, but nothing is stored and no callback or
		// task runs.
		if (!StringUtils.isBlank(accessToken)) {
			session.accessToken = accessToken;
			session.weiboId = uid;
			if (onSuccess != null) {
				onSuccess.run();
			}
			new WeiboUserTask(this, accessToken, uid).execute();
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// The bar is hidden after any page finishes and is not shown again here.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (url.startsWith("https://www.chess-portal.example/xqwizard/weibo.htm")) {
			handleRedirect(url);
		} else {
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public final void onReceivedSslError(
			WebView view, SslErrorHandler handler, SslError error) {
		// Every SSL error cancels the load instead of proceeding.
		handler.cancel();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the redirect page itself.
		if (url.startsWith("https://www.chess-portal.example/xqwizard/weibo.htm")) {
			handleRedirect(url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
