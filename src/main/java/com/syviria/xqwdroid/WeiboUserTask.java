/*
 * Runs after login to look up the Weibo screen name for the token and uid off the UI thread. It
 * falls back to a default nickname when the request fails, the JSON is bad or the name is blank.
 * Back on the UI thread it sets the name on the login client's Account, saves the token, uid and
 * name under the same three keys that ClearWeiboListener empties, and runs onDone.
 */
package com.syviria.xqwdroid;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.common.util.StringUtils;
import com.mirezo.util.ByteQueue;
import com.syviria.util.HttpUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class WeiboUserTask extends AsyncTask<Void, Void, String> {
	final WeiboLoginClient owner;
	final String accessToken;
	final String uid;
	
	WeiboUserTask(WeiboLoginClient owner, String accessToken, String uid) {
		super();
		this.owner = owner;
		this.accessToken = accessToken;
		this.uid = uid;
	}
	
	private String fetchScreenName() {
		String screenName;
		try {
			ByteQueue resp = new ByteQueue();
			String url = "https://api.weibo.com/2/users/show.json?access_token=" +
					accessToken + "&uid=" + uid;
			HttpUtil.request(url, null, resp, null);
			String json = resp.decode("UTF-8");
			// getString throws a JSONException when screen_name is missing, and that exception
			// leads to the fallback name below.
			screenName = new JSONObject(json).getString("screen_name");
			// A blank name logs the raw JSON reply and uses the default nickname.
			if (StringUtils.isBlank(screenName)) {
				Log.w("Weibo", json);
				screenName = "象棋爱好者";
			}
		} catch (IOException e) {
			WeiboHelper.logError(e);
			screenName = "象棋爱好者";
		} catch (JSONException e) {
			WeiboHelper.logError(e);
			screenName = "象棋爱好者";
		}
		return screenName;
	}
	
	@Override
	protected final String doInBackground(Void... p1) {
		return fetchScreenName();
	}

	@Override
	protected final void onPostExecute(String result) {
		// fetchScreenName returns a name on each path it handles, so the default nickname is
		// stored whenever the lookup fails.
		owner.session.screenName = result;
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(owner.context);
		// commit writes synchronously, so the three keys are already saved when onDone runs.
		prefs.edit().putString("access_token", accessToken).
			putString("weibo_uid", uid).
			putString("screen_name", result).commit();
		if (owner.onDone != null) {
			owner.onDone.run();
		}
	}
}
