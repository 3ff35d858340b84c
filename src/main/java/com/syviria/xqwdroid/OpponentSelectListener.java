/*
 * Stores the tapped opponent list item so the picker's OK button can read it later.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class OpponentSelectListener implements DialogInterface.OnClickListener {
	final GameActivity activity;
	final int[] selected;

	OpponentSelectListener(GameActivity activity, int[] selected) {
		this.activity = activity;
		this.selected = selected;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is the position of the tapped item; nothing starts until OK is pressed.
		selected[0] = which;
	}
}
