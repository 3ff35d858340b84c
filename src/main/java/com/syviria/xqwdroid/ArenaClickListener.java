package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class ArenaClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	// A failed first load leaves the arena through loadGame's fail task whether or not the
	// dialog could be cancelled, so canCancel needs no keeping.
	ArenaClickListener(GameActivity activity, boolean canCancel) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.arenaMode = true;
		// Arena games are played against the computer, so puzzles and two-player games give way.
		if (activity.mode > 1) {
			activity.mode = 0;
		}
		activity.loadGame(false);
	}
}
