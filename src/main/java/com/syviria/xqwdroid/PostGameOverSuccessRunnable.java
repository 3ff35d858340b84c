/*
 * On a successful game-over post, takes the server's reply as the new arena points, then offers
 * the result share.
 */
package com.syviria.xqwdroid;

import com.mirezo.util.IntUtils;

final class PostGameOverSuccessRunnable implements MessageSink {
	final GameActivity activity;
	final String message;

	PostGameOverSuccessRunnable(GameActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void showMessage(String reply) {
		// The reply is the new count of net wins.
		activity.arenaPoints = IntUtils.parseIntOrZero(reply);
		// The share opens only after arenaPoints is updated, so it sees the new count.
		activity.showResultShare(message);
	}
}
