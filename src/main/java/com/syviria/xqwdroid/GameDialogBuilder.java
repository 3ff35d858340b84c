/*
 * A builder whose create() gives every dialog the activity's shared show and dismiss listeners,
 * and turns off dismissal when the user taps outside the dialog.
 */
package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.content.Context;

final class GameDialogBuilder extends AlertDialog.Builder {
	final GameActivity activity;
	
	GameDialogBuilder(GameActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}
	
	@Override
	public final AlertDialog create() {
		AlertDialog dialog = super.create();
		dialog.setOnShowListener(activity.showListener);
		dialog.setOnDismissListener(activity.dismissListener);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
