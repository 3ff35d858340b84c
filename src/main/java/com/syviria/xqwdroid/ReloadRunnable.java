/*
 * Wraps a call to activity.shareGame(false) as a Runnable.
 */
package com.syviria.xqwdroid;

final class ReloadRunnable implements Runnable {
	final GameActivity activity;
	
	ReloadRunnable(GameActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.shareGame(false);
	}
}
