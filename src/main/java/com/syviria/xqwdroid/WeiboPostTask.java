/*
 * Posts status text with a PNG image to Weibo's upload endpoint off the UI thread as a multipart
 * form, then sorts the JSON reply on the UI thread. A network or parse failure gives a toast, and
 * an error code of at least 21314 runs onFailure. Any other error gives a toast with its text, and
 * a reply without error fields runs onSuccess.
 */
package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.util.StringUtils;
import com.mirezo.util.ByteQueue;
import com.mirezo.util.IntUtils;
import com.mirezo.util.http.MultipartFormBuilder;
import com.syviria.util.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

final class WeiboPostTask extends AsyncTask<Void, Void, String> {
	final String accessToken;
	final String status;
	final Bitmap bitmap;
	final Context context;
	final ProgressDialog dialog;
	final Runnable onSuccess;
	final Runnable onFailure;
	
	WeiboPostTask(String accessToken, String status, Bitmap bitmap,
			Context context, ProgressDialog dialog,
			Runnable onSuccess, Runnable onFailure) {
		super();
		this.accessToken = accessToken;
		this.status = status;
		this.bitmap = bitmap;
		this.context = context;
		this.dialog = dialog;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}
	
	private String uploadStatus() {
		String response;
		// The body is built in order: text fields, then the pic part header, then the PNG bytes
		// written straight into the body stream, then finish to close the form.
		MultipartFormBuilder builder =
				new MultipartFormBuilder(Charset.forName("UTF-8"));
		builder.addField("access_token", accessToken);
		// The status text is URL-encoded before it goes in as a form field.
		builder.addField("status", StringUtils.urlEncode(status));
		builder.writePartHeader("pic", "pic.png", "image/png");
		OutputStream out = builder.getBody().asOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		builder.finish();
		ByteQueue queue = new ByteQueue();
		try {
			HttpUtil.request("https://api.weibo.com/2/statuses/upload.json",
					builder.getBody(), builder.getHeaders(), queue, null);
			// Returns null on an IOException, which onPostExecute reports as a failed post.
			response = queue.decode("UTF-8");
		} catch (IOException e) {
			WeiboHelper.logError(e);
			response = null;
		}
		return response;
	}
	
	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected final String doInBackground(Void... p1) {
		return uploadStatus();
	}

	@Override
	protected final void onPostExecute(String result) {
		dialog.dismiss();
		if (result == null) {
			showToast("发送微博失败，请稍后再试");
			return;
		}
		JSONObject jo;
		try {
			jo = new JSONObject(result);
		} catch (JSONException e) {
			WeiboHelper.logError(e);
			showToast("发送微博失败，请稍后再试");
			return;
		}
		String errCode, error;
		// A reply counts as an error only when both error_code and error are present; otherwise
		// onSuccess runs.
		if (jo.has("error_code") && jo.has("error")) {
			try {
				errCode = jo.getString("error_code");
				error = jo.getString("error");
			} catch (JSONException e) {
				WeiboHelper.logError(e);
				showToast("发送微博失败，请稍后再试");
				return;
			}
			// A non-numeric code parses as 0 and takes the toast branch: "21327" runs onFailure,
			// while "20019" shows a toast.
			if (IntUtils.parseIntOrZero(errCode) >= 21314) {
				onFailure.run();
			} else {
				showToast("发送微博失败，请稍后再试：" + error);
			}
		} else {
			onSuccess.run();
		}
	}
}
