/*
 * Closes the activity when the warning dialog is dismissed with back, the same outcome as its
 * button.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class WarningCancelListener implements DialogInterface.OnCancelListener {
	final GameActivity activity;

	WarningCancelListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
