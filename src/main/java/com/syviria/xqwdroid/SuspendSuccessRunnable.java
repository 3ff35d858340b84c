/*
 * Runs when an arena suspend request succeeds; the server reply is ignored, and a note is shown
 * only if requested.
 */
package com.syviria.xqwdroid;

final class SuspendSuccessRunnable implements MessageSink {
	final GameActivity activity;
	final boolean doShowMessage;

	SuspendSuccessRunnable(GameActivity activity, boolean doShowMessage) {
		this.activity = activity;
		this.doShowMessage = doShowMessage;
	}

	@Override
	public final void showMessage(String message) {
		if (doShowMessage) {
			// The note says the game was interrupted and can be resumed on the next arena visit.
			activity.showMessage("比赛已中断，再次进入竞技场可继续比赛");
		}
	}
}
