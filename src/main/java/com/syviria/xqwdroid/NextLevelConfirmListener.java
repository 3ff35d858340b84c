package com.syviria.xqwdroid;

final class NextLevelConfirmListener implements Runnable {
	final GameActivity activity;

	NextLevelConfirmListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// As handleMenuAction(8), which is refused while this dialog still shows.
		if (activity.boothLevel < activity.maxLevel()) {
			activity.boothLevel++;
			activity.lastHintTime = System.currentTimeMillis();
			activity.restartGame();
		}
	}
}
