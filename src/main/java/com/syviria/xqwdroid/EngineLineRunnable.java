/*
 * Carries one engine output line onto the handler's thread, where handleEngineLine processes it;
 * each line gets its own instance.
 */
package com.syviria.xqwdroid;

final class EngineLineRunnable implements Runnable {
	final GameActivity activity;
	final String line;

	EngineLineRunnable(GameActivity activity, String line) {
		this.activity = activity;
		this.line = line;
	}

	@Override
	public final void run() {
		activity.handleEngineLine(line);
	}
}
