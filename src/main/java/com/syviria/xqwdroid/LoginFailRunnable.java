package com.syviria.xqwdroid;

final class LoginFailRunnable implements Runnable {
	final GameActivity activity;
	final boolean gameOver;

	LoginFailRunnable(GameActivity activity, boolean gameOver) {
		this.activity = activity;
		this.gameOver = gameOver;
	}

	@Override
	public final void run() {
		// A cancelled login after a game goes on to the game-over question.
		if (gameOver) {
			activity.showGameOver("");
		}
	}
}
