package com.syviria.xqwdroid;

final class LoadGameFailRunnable implements Runnable {
	final GameActivity activity;

	LoadGameFailRunnable(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Without the arena record the arena cannot be entered.
		activity.arenaMode = false;
		activity.showNewGameDialog(false);
	}
}
