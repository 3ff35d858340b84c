/*
 * When the game result can't be posted, tells the player it was not submitted and still offers the
 * result share.
 */
package com.syviria.xqwdroid;

final class PostGameOverFailRunnable implements Runnable {
	final GameActivity activity;
	final String message;

	PostGameOverFailRunnable(GameActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		// The toast says the user centre could not be reached and the game result was not
		// submitted.
		activity.showToast("无法访问用户中心，比赛结果未能提交", true);
		activity.showResultShare(message);
	}
}
