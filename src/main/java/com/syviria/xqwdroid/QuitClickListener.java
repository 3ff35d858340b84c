package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class QuitClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	QuitClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.arenaMode && activity.gameResult == 0) {
			// The server keeps the running arena game: the next start resumes it.
			activity.suspendGame(false);
		}
		// saveState also tells the engine to quit.
		activity.saveState();
		activity.finish();
	}
}
