/*
 * Runs the given task when the confirmation's button is pressed; the dialog and button index are
 * not used.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class ConfirmOkListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	final Runnable okTask;

	ConfirmOkListener(GameActivity activity, Runnable okTask) {
		this.activity = activity;
		this.okTask = okTask;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		okTask.run();
	}
}
