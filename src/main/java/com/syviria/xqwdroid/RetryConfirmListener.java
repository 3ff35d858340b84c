/*
 * Restarts the current game on confirm, keeping the mode, level and handicap already set.
 */
package com.syviria.xqwdroid;

final class RetryConfirmListener implements Runnable {
	final GameActivity activity;

	RetryConfirmListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.restartGame();
	}
}
