/*
 * Every value is read from the controls only at cancel time, so it reflects the state when the
 * dialog is left.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Leaving the settings dialog (back, or "返回" through CancelClickListener) applies every control;
 * saveState keeps them.
 */
final class SettingsCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * These are the settings dialog's own controls; this class applies their values but does not
	 * save them.
	 */
	final GameActivity activity;
	final CheckBox checkHighlight, checkNightMode;
	final Spinner spinnerStyle;
	final CheckBox checkCaptures, checkToolbar, checkStatusBar, checkKeepScreen, checkAnimation,
			checkSound, checkResign, checkGameoverAlert, checkAutoSelect;
	final Spinner spinnerWeiboAlert;

	SettingsCancelListener(GameActivity activity, CheckBox checkHighlight,
			CheckBox checkNightMode, Spinner spinnerStyle, CheckBox checkCaptures,
			CheckBox checkToolbar, CheckBox checkStatusBar, CheckBox checkKeepScreen,
			CheckBox checkAnimation, CheckBox checkSound, CheckBox checkResign,
			CheckBox checkGameoverAlert, CheckBox checkAutoSelect, Spinner spinnerWeiboAlert) {
		this.activity = activity;
		this.checkHighlight = checkHighlight;
		this.checkNightMode = checkNightMode;
		this.spinnerStyle = spinnerStyle;
		this.checkCaptures = checkCaptures;
		this.checkToolbar = checkToolbar;
		this.checkStatusBar = checkStatusBar;
		this.checkKeepScreen = checkKeepScreen;
		this.checkAnimation = checkAnimation;
		this.checkSound = checkSound;
		this.checkResign = checkResign;
		this.checkGameoverAlert = checkGameoverAlert;
		this.checkAutoSelect = checkAutoSelect;
		this.spinnerWeiboAlert = spinnerWeiboAlert;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		GameActivity a = activity;
		BoardView board = a.board;
		// The style spinner's position is used directly as the image set index.
		board.setImageSet(spinnerStyle.getSelectedItemPosition());
		board.highlightEnabled = checkHighlight.isChecked();
		board.setNightMode(checkNightMode.isChecked());
		board.showHiddenPieces = checkCaptures.isChecked();
		board.toolbarVisible = checkToolbar.isChecked();
		a.statusBar = checkStatusBar.isChecked();
		// setFlags replaces only the bits in the mask, so 0 clears fullscreen when the status bar
		// is on, and FLAG_FULLSCREEN sets it when the bar is off.
		a.getWindow().setFlags(a.statusBar ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Each remaining control is copied into its activity field one to one; the Weibo alert
		// setting is kept as a spinner position rather than a boolean.
		a.setKeepScreenOn(checkKeepScreen.isChecked());
		a.animationOn = checkAnimation.isChecked();
		a.soundOn = checkSound.isChecked();
		a.allowResign = checkResign.isChecked();
		a.gameoverAlert = checkGameoverAlert.isChecked();
		a.autoSelect = checkAutoSelect.isChecked();
		a.weiboAlert = spinnerWeiboAlert.getSelectedItemPosition();
		// One redraw after all fields are set shows the new board style, highlight, night mode and
		// toolbar together.
		a.redraw();
	}
}
