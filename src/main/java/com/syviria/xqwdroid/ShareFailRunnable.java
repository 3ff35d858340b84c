package com.syviria.xqwdroid;

final class ShareFailRunnable implements Runnable {
	final GameActivity activity;
	final boolean gameOver;

	ShareFailRunnable(GameActivity activity, boolean gameOver) {
		this.activity = activity;
		this.gameOver = gameOver;
	}

	@Override
	public final void run() {
		// The token has expired: drop it and log in again, which shares on success.
		activity.account.accessToken = "";
		activity.login(gameOver);
	}
}
