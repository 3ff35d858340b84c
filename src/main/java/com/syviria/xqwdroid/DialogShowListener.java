package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class DialogShowListener implements DialogInterface.OnShowListener {
	final GameActivity activity;

	DialogShowListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		// Keeps isBusy() true until DialogDismissListener counts the dialog off.
		activity.pendingTasks++;
	}
}
