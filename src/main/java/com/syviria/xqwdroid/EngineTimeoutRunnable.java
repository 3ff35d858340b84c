package com.syviria.xqwdroid;

import android.view.View;

final class EngineTimeoutRunnable implements Runnable {
	final GameActivity activity;

	EngineTimeoutRunnable(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// States 2 (hint) and 3 (move) are searches; the answer hides the view again.
		if (activity.engineState > 1) {
			activity.engineView.setVisibility(View.VISIBLE);
		}
	}
}
