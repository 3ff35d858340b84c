/*
 * When a dialog is cancelled, clears weiboAlert to 0 if the remember box is ticked, then calls
 * showGameOver with empty text.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class CancelDialogListener implements DialogInterface.OnCancelListener {

	final GameActivity activity;
	final CheckBox rememberBox;
	
	CancelDialogListener(GameActivity activity, CheckBox rememberBox) {
		this.activity = activity;
		this.rememberBox = rememberBox;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// The box is read only when the cancel happens.
		if (rememberBox.isChecked()) {
			activity.weiboAlert = 0;
		}
		activity.showGameOver("");
	}

}
