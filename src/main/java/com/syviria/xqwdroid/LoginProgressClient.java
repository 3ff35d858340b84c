/*
 * Copies the WebView's page-load progress (0 to 100) into the login progress bar; WeiboLoginClient
 * hides that bar once a page finishes.
 */
package com.syviria.xqwdroid;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class LoginProgressClient extends WebChromeClient {
	final ProgressBar progressBar;
	
	LoginProgressClient(ProgressBar progressBar) {
		super();
		this.progressBar = progressBar;
	}

	@Override
	public final void onProgressChanged(WebView view, int newProgress) {
		progressBar.setProgress(newProgress);
	}
}
