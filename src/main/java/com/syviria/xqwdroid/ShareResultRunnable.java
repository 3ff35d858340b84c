/*
 * Shows a message after a share, choosing its text from the activity's mode and game result.
 */
package com.syviria.xqwdroid;

final class ShareResultRunnable implements Runnable {

	final GameActivity activity;
	final boolean resetAfter;
	
	ShareResultRunnable(GameActivity activity, boolean resetAfter) {
		this.activity = activity;
		this.resetAfter = resetAfter;
	}

	@Override
	public final void run() {
		// The first message appears only when mode is 2 and gameResult is not 1; resetAfter is
		// ignored in that case.
		if (activity.mode == 2 && activity.gameResult != 1) {
			activity.showMessage("已将求助发送到微博");
		}
		else {
			activity.showMessage("已将棋局分享到微博");
			if (resetAfter) {
				activity.showGameOver("");
			}
		}
	}

}
