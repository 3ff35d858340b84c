/*
 * Sets the activity's gameResult to 3 and then shows an encouraging result message with the flag
 * false.
 */
package com.syviria.xqwdroid;

final class RetryRunnable implements Runnable {
	final GameActivity activity;
	
	RetryRunnable(GameActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.gameResult = 3;
		activity.showResult("请再接再厉！", false);
	}
}
