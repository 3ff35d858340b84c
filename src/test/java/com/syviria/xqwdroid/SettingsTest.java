/*
 * Tests the settings dialog and the quote and about dialogs, rendering bitmaps natively so that
 * image checks see real pixels. The helper start launches the game, settings opens the dialog
 * through toolbar slot 5, and state flattens every displayed option and the window flags into one
 * string. A test can therefore compare its whole effect, both right after leaving the dialog and
 * after a relaunch. brightness measures a bitmap to show that night mode darkens the piece images.
 */
package com.syviria.xqwdroid;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.syviria.xqwdroid.data.Quotes;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	static GameActivity start() {
		GameActivity a = launch();
		click(alert(), BUTTON_POSITIVE);
		return a;
	}

	static AlertDialog settings(GameActivity a) {
		tool(a, 5);
		assertEquals("设置", shadowOf(alert()).getTitle().toString());
		return alert();
	}

	/**
	 * The order of this array is the order of the expected strings in the tests below, ending with
	 * the fullscreen and keep-screen-on flags.
	 */
	static String state(GameActivity a) {
		int flags = a.getWindow().getAttributes().flags;
		return Arrays.toString(new Object[] {a.board.imageSet, a.board.highlightEnabled,
				a.board.nightMode, a.board.showHiddenPieces, a.board.toolbarVisible, a.statusBar,
				a.keepScreenOn, a.animationOn, a.soundOn, a.allowResign, a.gameoverAlert,
				a.autoSelect, a.weiboAlert, flags & FLAG_FULLSCREEN, flags & FLAG_KEEP_SCREEN_ON});
	}

	/**
	 * Averages the sum of red, green and blue over fully opaque pixels only, so transparent edges
	 * do not dilute the result; with no opaque pixels it returns 0.
	 */
	static double brightness(Bitmap b) {
		long sum = 0, n = 1;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y);
				if (p >>> 24 == 255) {
					sum += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
					n++;
				}
			}
		}
		return (double) sum / n;
	}

	@Test
	public void weiboButtonClearsStoredWeiboLogin() {
		prefs("access_token", "token1");
		prefs("weibo_uid", "uid1");
		GameActivity a = start();
		// The button is enabled only while a stored token exists; clicking it empties the token
		// and the stored uid.
		android.widget.Button weibo = settings(a).findViewById(0x7f080033);
		assertTrue(weibo.isEnabled());
		weibo.performClick();
		assertFalse(weibo.isEnabled());
		assertEquals("微博信息已清除", toast());
		assertEquals("", a.account.accessToken);
		assertEquals("", a.prefs.getString("weibo_uid", null));
	}

	@Test
	public void leavingSettingsAppliesThemAndTheySurviveRestart() {
		GameActivity a = start();
		AlertDialog d = settings(a);
		((Spinner) d.findViewById(0x7f080026)).setSelection(0);
		// Flips every checkbox across the range of consecutive ids, so each boolean option ends up
		// the opposite of its default.
		for (int id = 0x7f080027; id <= 0x7f080031; id++) {
			CheckBox box = d.findViewById(id);
			box.setChecked(!box.isChecked());
		}
		((Spinner) d.findViewById(0x7f080032)).setSelection(2);
		click(d, BUTTON_POSITIVE);
		// The image set is 0 from the first spinner, the second spinner's choice of 2 shows as the
		// 2 near the end, and fullscreen is off while keep-screen-on is set.
		String changed = "[0, false, true, true, false, true, true, false, false, false, false, true, 2, 0, "
				+ FLAG_KEEP_SCREEN_ON + "]";
		assertEquals(changed, state(a));
		a.onBackPressed();
		click(alert(), BUTTON_POSITIVE);
		// The relaunched activity must reproduce the same string, so every option is saved when
		// the dialog is left.
		assertEquals(changed, state(launch()));
	}

	@Test
	public void nightModeAndRotatedSetReachBoardBitmaps() {
		GameActivity a = start();
		Bitmap piece = ReflectionHelpers.callInstanceMethod(BoardView.class, a.board, "pieceBitmap",
				ClassParameter.from(int.class, 8), ClassParameter.from(int.class, 0x37));
		double day = brightness(piece);
		AlertDialog d = settings(a);
		((CheckBox) d.findViewById(0x7f080028)).setChecked(true);
		((Spinner) d.findViewById(0x7f080026)).setSelection(2);
		// Cancelling the dialog is enough to apply the new image set and night mode.
		d.cancel();
		idle();
		Bitmap[][] rotated = ReflectionHelpers.getField(a.board, "rotatedBitmaps");
		int[] offsets = ReflectionHelpers.getField(a.board, "randomOffsets");
		// With the rotated set, pieceBitmap returns the image picked by the square's entry in
		// randomOffsets.
		assertSame(rotated[8][offsets[0x37]], ReflectionHelpers.callInstanceMethod(BoardView.class,
				a.board, "pieceBitmap", ClassParameter.from(int.class, 8),
				ClassParameter.from(int.class, 0x37)));
		assertTrue(a.board.nightMode);
		// Night mode must take the average brightness below 70% of the daytime image.
		assertTrue(brightness(rotated[8][0]) < day * 0.7);
	}

	@Test
	public void quoteAndAboutDialogs() {
		GameActivity a = start();
		tool(a, 6);
		assertEquals("名言", shadowOf(alert()).getTitle().toString());
		// The quote shown must be one of the texts in Quotes.
		assertTrue(Arrays.asList(Quotes.texts).contains(shadowOf(alert()).getMessage().toString()));
		alert().cancel();
		idle();
		tool(a, 8);
		Dialog about = dialog();
		assertEquals("象棋巫师 Android\n Ver. 1.0",
				((TextView) about.findViewById(0x7f080000)).getText().toString());
		// The link view opens a VIEW intent to the site, and the close view dismisses the dialog,
		// leaving pendingTasks at 0.
		about.findViewById(0x7f080001).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http://www.chess-site.example/"));
		about.findViewById(0x7f080002).performClick();
		idle();
		assertFalse(about.isShowing());
		assertEquals(0, a.pendingTasks);
	}
}
