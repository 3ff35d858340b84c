/*
 * Handles a mode radio button in the start dialog: it records that button's mode in a shared cell,
 * then refreshes the dialog.
 */
package com.syviria.xqwdroid;

import android.view.View;

final class RadioClickListener implements View.OnClickListener {
	final GameActivity activity;
	final int[] modeV;
	final int mode;
	final Runnable refresh;

	RadioClickListener(GameActivity activity, int[] modeV, int mode, Runnable refresh) {
		this.activity = activity;
		this.modeV = modeV;
		this.mode = mode;
		this.refresh = refresh;
	}

	@Override
	public final void onClick(View v) {
		// modeV is shared with StartClickListener, which copies modeV[0] into the activity when
		// the game starts.
		modeV[0] = mode;
		refresh.run();
	}
}
