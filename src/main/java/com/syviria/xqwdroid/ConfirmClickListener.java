/*
 * On a dialog button press, clears weiboAlert to 0 if the remember box is ticked, then calls
 * shareGame with true.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

	final GameActivity activity;
	final CheckBox rememberBox;

	ConfirmClickListener(GameActivity activity, CheckBox rememberBox) {
		this.activity = activity;
		this.rememberBox = rememberBox;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The flag is set before shareGame runs, so the new value is already in place during the
		// share.
		if (rememberBox.isChecked()) {
			activity.weiboAlert = 0;
		}
		activity.shareGame(true);
	}

}
