package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class MainMenuClickListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	MainMenuClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// As the menu's new-game item: a running arena game is first offered to abort.
		activity.showStart();
	}
}
