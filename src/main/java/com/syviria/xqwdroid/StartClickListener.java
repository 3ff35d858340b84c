/*
 * Handles the start dialog's OK button: it copies the chosen mode, level and handicap into the
 * activity and starts a new game outside the arena.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

final class StartClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	final int[] modeV;
	final Spinner spinnerLevel, spinnerHandicap;

	// No activity value is kept for the two-player edit field, so it is not read here.
	StartClickListener(GameActivity activity, int[] modeV, EditText editMSeconds,
			Spinner spinnerLevel, Spinner spinnerHandicap) {
		this.activity = activity;
		this.modeV = modeV;
		this.spinnerLevel = spinnerLevel;
		this.spinnerHandicap = spinnerHandicap;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// modeV[0] holds whichever radio button RadioClickListener last recorded.
		activity.mode = modeV[0];
		// Spinner positions are stored directly as the level and handicap numbers.
		activity.level = spinnerLevel.getSelectedItemPosition();
		activity.handicap = spinnerHandicap.getSelectedItemPosition();
		// Clearing arenaMode before restartGame makes the restart a normal game, even if an arena
		// game was running.
		activity.arenaMode = false;
		activity.restartGame();
	}
}
