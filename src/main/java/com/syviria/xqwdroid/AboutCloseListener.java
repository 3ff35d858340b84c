/*
 * Dismisses the dialog it was built with when any view it is attached to is clicked.
 */
package com.syviria.xqwdroid;

import android.app.Dialog;
import android.view.View;

final class AboutCloseListener implements View.OnClickListener {
	final GameActivity activity;
	final Dialog dialog;

	AboutCloseListener(GameActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}
}
