package com.syviria.xqwdroid;

final class AbortConfirmListener implements Runnable {
	final GameActivity activity;
	final boolean newMode;

	AbortConfirmListener(GameActivity activity, boolean newMode) {
		this.activity = activity;
		this.newMode = newMode;
	}

	@Override
	public final void run() {
		// The game is kept on the server; entering the arena again resumes it.
		activity.suspendGame(newMode);
		activity.arenaMode = false;
		activity.showNewGameDialog(false);
	}
}
