/*
 * Fetches a captcha off the UI thread and delivers it on the UI thread. doInBackground GETs the
 * image, takes the CAPTCHA-SESSIONID response header and decodes the bytes into a Bitmap.
 * onPostExecute shows the image and hands the session id to the panel if there is one, otherwise
 * to register.
 */
package com.syviria.xqwdroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mirezo.util.ByteQueue;
import com.syviria.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Fetches a captcha image and its session id from the user centre for the feedback panel or the
 * registration dialog (one of them is null).
 */
final class CaptchaTask extends AsyncTask<Void, Void, Bitmap> {
	final ImageView image;
	final SuggestionPanel panel;
	final RegisterButtonListener register;
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground finishes.
	 */
	private String sessionId;

	CaptchaTask(ImageView image, SuggestionPanel panel, RegisterButtonListener register) {
		this.image = image;
		this.panel = panel;
		this.register = register;
	}

	@Override
	protected final Bitmap doInBackground(Void... params) {
		ByteQueue body = new ByteQueue();
		HashMap headers = new HashMap();
		try {
			// A null body makes this a GET; headers receives the response headers under upper-case
			// names.
			HttpUtil.request("https://www.usercenter.example/users/?cmd=captcha", null, body,
					headers);
		} catch (IOException e) {
			WeiboHelper.logError(e);
			return null;
		}
		sessionId = UiUtil.getValue(headers, "CAPTCHA-SESSIONID");
		// Drains the whole queue into one array, because BitmapFactory decodes from contiguous
		// bytes.
		byte[] png = new byte[body.getSize()];
		body.drainTo(png, 0, png.length);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	@Override
	protected final void onPostExecute(Bitmap bitmap) {
		// A failed request or a reply without the header leaves the image and session unchanged
		// and only shows the error.
		if (sessionId == null) {
			UiUtil.showMessage(image.getContext(), "无法访问用户中心，请稍后再试");
			return;
		}
		image.setImageBitmap(bitmap);
		if (panel != null) {
			panel.sessionId = sessionId;
		} else {
			// Reached only when panel is null, so register must then be set.
			register.setSession(sessionId);
		}
	}
}
