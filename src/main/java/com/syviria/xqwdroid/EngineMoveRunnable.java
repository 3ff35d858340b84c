package com.syviria.xqwdroid;

final class EngineMoveRunnable implements Runnable {
	final GameActivity activity;

	EngineMoveRunnable(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// A stopped search (state 1) still owes its answer, which must not count for this
		// position: start once handleEngineLine has taken it.
		if (activity.engineState == 1) {
			activity.handler.postDelayed(this, 50);
			return;
		}
		// State 3: the engine's answer is played as its move.
		activity.engineState = 3;
		activity.requestEngineMove();
	}
}
