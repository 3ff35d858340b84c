package com.syviria.xqwdroid;

import android.content.DialogInterface;

/**
 * Runs callback when the dialog is cancelled but not on a plain dismiss. callback must not be
 * null.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Runnable callback;
	
	DialogCancelListener(Runnable callback) {
		this.callback = callback;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		callback.run();
	}
}
