package com.syviria.xqwdroid;

import android.view.View;
import android.widget.AdapterView;

final class LevelSelectListener implements AdapterView.OnItemSelectedListener {
	final GameActivity activity;

	LevelSelectListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The level itself is taken by StartClickListener; choosing one only clicks.
		activity.playSound(0);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
		// A spinner with entries always has a selection.
	}
}
