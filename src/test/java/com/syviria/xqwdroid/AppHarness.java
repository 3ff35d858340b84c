/*
 * Drives a real GameActivity under Robolectric. Tests launch it, seed preferences, touch board
 * squares and toolbar slots, click dialog buttons and read the latest dialog or toast. Every touch
 * or click ends by running the main looper, so the posted work is done when it returns.
 */
package com.syviria.xqwdroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Drives GameActivity under Robolectric the way a player does: touches, dialog buttons, waiting. */
final class AppHarness {
	/**
	 * setup runs the activity through create, start and resume, so the board exists when this
	 * returns.
	 */
	static GameActivity launch() {
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/**
	 * Only Boolean and Integer get typed puts; any other value is stored as a String.
	 */
	static void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	/**
	 * Runs every task already queued on the main looper, but does not advance the clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each pass advances the looper clock 20 ms and then sleeps 20 ms of real time, so both
	 * scheduled UI work and background threads get to run. The 60 s limit is measured in real
	 * time.
	 */
	static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void press(GameActivity a, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN and ACTION_UP are 0 and 1, so the loop sends a down and then an up at the
		// same point and time.
		for (int action = MotionEvent.ACTION_DOWN; action <= MotionEvent.ACTION_UP; action++) {
			MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
			a.board.onTouchEvent(ev);
			ev.recycle();
		}
		idle();
	}

	static void touch(GameActivity a, int sq) {
		// Board files 3..11 and ranks 3..12 become columns 0..8 and rows 0..9, and a flipped board
		// mirrors both.
		int x = Position.fileX(sq) - 3, y = Position.rankY(sq) - 3;
		if (a.board.flipped) {
			x = 8 - x;
			y = 9 - y;
		}
		int cell = 35;
		// Points are cell centres: with a 320 px fallback width, column 7 and row 7 give x = 160 +
		// 3*35 = 265 and y = 235 + 2*35 + 17 = 322.
		press(a, (a.board.getWidth() > 0 ? a.board.getWidth() : 320) / 2 + (x - 4) * cell,
				470 / 2 + (y - 5) * cell + cell / 2);
	}

	static int square(String ucci, int at) {
		// Turns UCCI text into a square, with file a as x 3 and rank 9 as y 3. For example, "h2"
		// gives squareAt(10, 10) = 170.
		return Position.squareAt(ucci.charAt(at) - 'a' + 3, '9' - ucci.charAt(at + 1) + 3);
	}

	static void move(GameActivity a, String ucci) {
		touch(a, square(ucci, 0));
		touch(a, square(ucci, 2));
	}

	static void tool(GameActivity a, int slot) {
		// Slots 0 to 4 are five 64 px columns near the bottom edge and slots 5 to 9 the same
		// columns at the top. For example, slot 7 is pressed at x 160, y 10.
		press(a, 64 * (slot % 5) + 32, slot < 5 ? 470 - 10 : 10);
	}

	static StandInServer server() {
		return StandInServer.start();
	}
}
