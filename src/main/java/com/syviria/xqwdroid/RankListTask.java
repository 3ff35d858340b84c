/*
 * Downloads the ranking list off the UI thread and shows it in a dialog. doInBackground fetches
 * UTF-8 text. onPostExecute then runs on the UI thread: it dismisses the progress dialog, splits
 * the text into lines and lists them through RankListAdapter in a dialog built by the activity's
 * builder.
 */
package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.mirezo.util.ByteQueue;
import com.syviria.util.HttpUtil;

import java.io.IOException;

final class RankListTask extends AsyncTask<Void, Void, String> {
	final GameActivity activity;
	final ProgressDialog dialog;
	
	RankListTask(GameActivity activity, ProgressDialog dialog) {
		super();
		this.activity = activity;
		this.dialog = dialog;
	}
	
	/**
	 * Returns null on an IOException, which onPostExecute treats as "user center unreachable".
	 */
	private static String fetchRankList() {
		ByteQueue queue = new ByteQueue();
		String content;
		try {
			HttpUtil.request("http://www.chess-portal.example/xqarena/" +
				"?cmd=ranklist&encoding=UTF-8",
				null, queue, null);
			content = queue.decode("UTF-8");
		} catch (IOException e) {
			WeiboHelper.logError(e);
			content = null;
		}
		return content;
	}

	@Override
	protected final String doInBackground(Void... p1) {
		return fetchRankList();
	}

	@Override
	protected final void onPostExecute(String result) {
		// The progress dialog is dismissed before the result is checked, so it closes on failure
		// as well as success.
		dialog.dismiss();
		if (result == null) {
			activity.showToast("无法访问用户中心，请稍后再试", true);
			return;
		}
		// Lines are separated by CRLF and handed to the adapter unparsed; the adapter splits each
		// one itself.
		String[] players = result.split("\r\n");
		View view = LayoutInflater.from(activity).
			inflate(R.layout.rank_list, DialogHost.contentParent);
		((ListView) view.findViewById(R.id.rank_list)).
			setAdapter(new RankListAdapter(this, players));
		activity.createBuilder().setTitle("排行榜").setView(view).
			setPositiveButton("返回", null).show();
	}
}
