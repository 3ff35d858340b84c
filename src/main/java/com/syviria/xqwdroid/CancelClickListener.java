/*
 * Closes the dialog by cancelling it rather than dismissing it.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

	final GameActivity activity;	
	
	CancelClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// cancel() also triggers the dialog's cancel listener, if it has one.
		dialog.cancel();
	}

}
