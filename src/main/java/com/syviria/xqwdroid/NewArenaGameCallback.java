package com.syviria.xqwdroid;

final class NewArenaGameCallback implements MessageSink {
	final GameActivity activity;

	NewArenaGameCallback(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void showMessage(String message) {
		// The server has opened the game against opponentIndex; the engine plays at its strength.
		activity.restartGame();
	}
}
