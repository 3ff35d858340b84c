package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class QuitWarningListener implements DialogInterface.OnClickListener {
	final GameActivity activity;

	QuitWarningListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A warning means the app cannot run here.
		activity.finish();
	}
}
