package com.syviria.xqwdroid;

final class AnotherGameConfirmListener implements Runnable {
	final GameActivity activity;

	AnotherGameConfirmListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.restartGame();
	}
}
