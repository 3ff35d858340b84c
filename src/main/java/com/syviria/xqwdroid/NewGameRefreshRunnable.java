package com.syviria.xqwdroid;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

final class NewGameRefreshRunnable implements Runnable {
	final GameActivity activity;
	final int[] modeV;
	final RadioButton[] radioButtons;
	final View panelPlay, panelLevel, panelPvP;

	// The edit field sits inside panelPvP, so the panel's visibility covers it.
	NewGameRefreshRunnable(GameActivity activity, int[] modeV, RadioButton[] radioButtons,
			View panelPlay, View panelLevel, View panelPvP, EditText editMSeconds) {
		this.activity = activity;
		this.modeV = modeV;
		this.radioButtons = radioButtons;
		this.panelPlay = panelPlay;
		this.panelLevel = panelLevel;
		this.panelPvP = panelPvP;
	}

	@Override
	public final void run() {
		int mode = modeV[0];
		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i].setChecked(i == mode);
		}
		// Level against the computer (modes 0, 1); handicap wherever a game starts from the
		// normal board (all but puzzles).
		panelPlay.setVisibility(mode < 2 ? View.VISIBLE : View.GONE);
		panelLevel.setVisibility(mode != 2 ? View.VISIBLE : View.GONE);
		panelPvP.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
	}
}
