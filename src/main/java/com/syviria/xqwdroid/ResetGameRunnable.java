/*
 * Sets the activity's gameResult to 3 and then calls chooseOpponent, in that order.
 */
package com.syviria.xqwdroid;

final class ResetGameRunnable implements Runnable {
	final GameActivity activity;
	
	ResetGameRunnable(GameActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.gameResult = 3;
		activity.chooseOpponent();
	}
}
