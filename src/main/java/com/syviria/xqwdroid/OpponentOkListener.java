/*
 * Handles the OK button of the opponent picker: it starts an arena game against the opponent index
 * that the list listener stored.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class OpponentOkListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	final int[] selected;

	OpponentOkListener(GameActivity activity, int[] selected) {
		this.activity = activity;
		this.selected = selected;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// selected is the one-element array that OpponentSelectListener writes, so this reads the
		// last choice made.
		activity.opponentIndex = selected[0];
		activity.newArenaGame();
	}
}
