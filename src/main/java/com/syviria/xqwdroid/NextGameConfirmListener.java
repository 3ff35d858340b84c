package com.syviria.xqwdroid;

final class NextGameConfirmListener implements Runnable {
	final GameActivity activity;

	NextGameConfirmListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// As handleMenuAction(8) after an arena game: the strongest opponent open to the player.
		activity.opponentIndex = activity.getArenaRank();
		activity.newArenaGame();
	}
}
