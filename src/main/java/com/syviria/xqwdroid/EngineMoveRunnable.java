package com.syviria.xqwdroid;

final class EngineMoveRunnable implements Runnable {
	final GameActivity activity;

	EngineMoveRunnable(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// State 3: the engine's answer is played as its move.
		activity.engineState = 3;
		activity.requestEngineMove();
	}
}
