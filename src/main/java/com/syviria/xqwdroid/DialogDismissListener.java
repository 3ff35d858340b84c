/*
 * Decrements the activity's pending-task count when a dialog closes, balancing the increment
 * DialogShowListener made on show.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
	final GameActivity activity;

	DialogDismissListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		activity.pendingTasks--;
	}
}
