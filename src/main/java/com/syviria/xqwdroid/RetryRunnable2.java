package com.syviria.xqwdroid;

final class RetryRunnable2 implements Runnable {
	final GameActivity activity;
	
	RetryRunnable2(GameActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Same steps as RetryRunnable: set gameResult to 3, then show the result.
		activity.gameResult = 3;
		activity.showResult("请再接再厉！", false);
	}
}
