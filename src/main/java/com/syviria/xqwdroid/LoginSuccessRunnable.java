package com.syviria.xqwdroid;

final class LoginSuccessRunnable implements Runnable {
	final GameActivity activity;
	final boolean gameOver;

	LoginSuccessRunnable(GameActivity activity, boolean gameOver) {
		this.activity = activity;
		this.gameOver = gameOver;
	}

	@Override
	public final void run() {
		// The token and screen name are already stored by WeiboUserTask.
		activity.shareResult(gameOver);
	}
}
