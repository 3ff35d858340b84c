/*
 * Runs when an arena suspend request fails; it shows a failure toast only if the caller asked for
 * a message.
 */
package com.syviria.xqwdroid;

final class SuspendFailRunnable implements Runnable {
	final GameActivity activity;
	final boolean doShowMessage;

	SuspendFailRunnable(GameActivity activity, boolean doShowMessage) {
		this.activity = activity;
		this.doShowMessage = doShowMessage;
	}

	@Override
	public final void run() {
		if (doShowMessage) {
			// The toast says the user centre could not be reached and the game progress was not
			// submitted.
			activity.showToast("无法访问用户中心，比赛过程未能提交", true);
		}
	}
}
