/*
 * Exercises ordinary play through the UI: starting each mode from the New Game dialog, touch moves
 * and engine replies, toolbar tools, draw and resign flows, saving on quit, and the menu each mode
 * shows. The helper start launches the activity, ticks the radio button of the requested mode and
 * starts the game. Most tests then interleave move or tool calls with reply, which waits until
 * moveNum reaches a target and the engine is idle. Several tests seed preferences first, such as a
 * saved move list or an engine level, so the launched game begins from a chosen position or
 * strength.
 */
package com.syviria.xqwdroid;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * The mode's radio button is found by adding mode to the first button's id, so modes 0 to 3
	 * depend on the four buttons having consecutive ids.
	 */
	static GameActivity start(int mode) {
		GameActivity a = launch();
		alert().findViewById(0x7f08000e + mode).performClick();
		click(alert(), BUTTON_POSITIVE);
		return a;
	}

	/**
	 * Both conditions are needed: moveNum can reach the target while the engine is still busy, for
	 * example during the hint flash.
	 */
	static void reply(GameActivity a, int moveNum) {
		waitFor("engine move " + moveNum, () -> a.position.moveNum == moveNum && a.engineState == 0);
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Touches the toolbar row at y 460, taking each slot as 64 pixels wide and hitting its centre;
	 * slot 2, for example, is x = 64 × 2 + 32 = 160.
	 */
	static void pressTool(GameActivity a, int slot, int action) {
		a.board.onTouchEvent(MotionEvent.obtain(0, 0, action, 64 * slot + 32, 460, 0));
		idle();
	}

	@Test
	public void firstStartShowsNewGameDialogOverBoard() {
		GameActivity a = launch();
		AlertDialog d = alert();
		assertEquals("象棋巫师", shadowOf(d).getTitle().toString());
		assertEquals("开始", d.getButton(BUTTON_POSITIVE).getText().toString());
		assertEquals("竞技场", d.getButton(BUTTON_NEGATIVE).getText().toString());
		assertFalse(shadowOf(d).isCancelable());
		// The board view must be the first child of the container, under the dialog.
		assertSame(a.board, ((ViewGroup) a.findViewById(0x7f080004)).getChildAt(0));
		assertTrue(((RadioButton) d.findViewById(0x7f08000e)).isChecked());
		// Choosing another mode's button unchecks the first one and swaps which rows of options
		// the dialog shows.
		d.findViewById(0x7f080011).performClick();
		assertFalse(((RadioButton) d.findViewById(0x7f08000e)).isChecked());
		assertEquals(View.GONE, d.findViewById(0x7f080012).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(0x7f080016).getVisibility());
	}

	@Test
	public void computerRepliesToTouchedMove() {
		GameActivity a = start(0);
		move(a, "h2e2");
		assertEquals(2, a.position.moveNum);
		reply(a, 3);
		assertFalse(a.board.flipped);
		// Black piece codes carry bit 16 (PositionTest counts codes ≥ 16 as black), so this
		// confirms that the engine's reply put a black piece on its destination.
		assertEquals(16, a.position.squares[Position.moveDst(a.position.moves[2])] & 16);
	}

	@Test
	public void computerPlaysRedFirstOnFlippedBoard() {
		GameActivity a = start(1);
		assertTrue(a.board.flipped);
		reply(a, 2);
		// In mode 1 the board is flipped and the engine moves Red first; bit 8 marks red pieces,
		// whose codes lie between 8 and 15.
		assertEquals(8, a.position.squares[Position.moveDst(a.position.moves[1])] & 8);
		move(a, "a6a5");
		reply(a, 4);
	}

	@Test
	public void twoPlayersMoveInTurnWithoutEngine() throws Exception {
		GameActivity a = start(3);
		move(a, "h2e2");
		// No engine runs in mode 3, so after a 1.5 s pause moveNum is still 2, and the next touch
		// is Black's move.
		Thread.sleep(1500);
		idle();
		assertEquals(2, a.position.moveNum);
		move(a, "h9g7");
		assertEquals(3, a.position.moveNum);
	}

	@Test
	public void newGameWhileComputerThinksGetsFreshReply() {
		prefs("level", 7);
		GameActivity a = start(0);
		click(alert(), BUTTON_POSITIVE);
		move(a, "h2e2");
		// At level 7 the engine is still busy right after the move, with engineState 3.
		assertEquals(3, a.engineState);
		a.handleMenuAction(0);
		AlertDialog d = alert();
		((android.widget.Spinner) d.findViewById(0x7f080013)).setSelection(0);
		// By start's id offsets this is the mode 1 button, so the new game has the engine move
		// first on a flipped board even though the old search was still running.
		d.findViewById(0x7f08000f).performClick();
		click(d, BUTTON_POSITIVE);
		reply(a, 2);
		assertTrue(a.board.flipped);
	}

	@Test
	public void undoTakesBackMoveAndReply() {
		GameActivity a = start(0);
		move(a, "h2e2");
		reply(a, 3);
		// Toolbar slot 1 takes back both the player's move and the engine's reply, returning to
		// move 1 with Red to move.
		tool(a, 1);
		assertEquals(1, a.position.moveNum);
		assertEquals(0, a.position.sideToMove);
	}

	@Test
	public void resignOnlyAfterConfirm() {
		GameActivity a = start(0);
		tool(a, 4);
		// Declining the confirmation leaves the game running with gameResult 0.
		click(alert(), BUTTON_NEGATIVE);
		assertEquals(0, a.gameResult);
		tool(a, 4);
		assertEquals("真的要认输吗？", message(alert()));
		click(alert(), BUTTON_POSITIVE);
		// After a confirmed resignation, gameResult is 3; the follow-up dialog's positive button
		// starts a new game and resets it to 0.
		assertEquals(3, a.gameResult);
		assertEquals("请再接再厉！\n是否再来一局？", message(alert()));
		click(alert(), BUTTON_POSITIVE);
		assertEquals(0, a.gameResult);
	}

	@Test
	public void drawOfferCancelledOrPlayedOn() {
		GameActivity a = start(0);
		tool(a, 3);
		// The first press of slot 3 asks the player to move with the offer, and the second press
		// withdraws it.
		assertTrue(toast().startsWith("请走一着棋"));
		tool(a, 3);
		assertEquals("取消提和", toast());
		tool(a, 3);
		move(a, "h2e2");
		reply(a, 3);
		// The engine declined by simply replying, so the game goes on, and the offer no longer
		// holds.
		assertEquals(0, a.gameResult);
		tool(a, 3);
		assertTrue(toast().startsWith("请走一着棋"));
	}

	@Test
	public void computerRookDownAcceptsDrawOffer() {
		// The saved list replays on launch; after black's a8b8, Red's cannon takes the rook on b8,
		// and the engine, a rook down, accepts the pending offer, giving gameResult 2.
		prefs("movelist", "i3i4 a9a8 i4i5 a8b8 ");
		GameActivity a = launch();
		tool(a, 3);
		move(a, "b2b8");
		waitFor("agreed draw", () -> a.gameResult == 2);
		assertEquals("双方议和。\n是否再来一局？", message(alert()));
	}

	static GameActivity facingMate(boolean allowResign) {
		prefs("level", 1);
		prefs("allow_resign", allowResign);
		// These 22 saved moves plus b7e7 make 23, so the engine answers as move 25 when it plays
		// on.
		prefs("movelist", "c0e2 a6a5 h0g2 g9i7 h2i2 g6g5 i2i6 e9e8 i6i9 c9a7 i9f9 e8f8 f9b9 a7c9 "
				+ "i0h0 c9a7 h0h7 c6c5 h7b7 f8e8 a0a1 e8f8");
		GameActivity a = launch();
		move(a, "b7e7");
		return a;
	}

	@Test
	public void computerFacingMateResignsOnlyWhenAllowed() {
		GameActivity a = facingMate(true);
		// gameResult 1 is the player's win, reached here through the engine's resignation.
		waitFor("resignation", () -> a.gameResult == 1);
		assertEquals("电脑认输，祝贺你取得胜利！\n是否再来一局？", message(alert()));
		GameActivity b = facingMate(false);
		// With resigning disallowed, the engine plays move 25 instead and the game goes on.
		reply(b, 25);
		assertEquals(0, b.gameResult);
	}

	@Test
	public void quitSavesMovesForNextLaunch() {
		GameActivity a = start(0);
		move(a, "h2e2");
		reply(a, 3);
		a.onBackPressed();
		// The neutral button of the quit dialog opens the New Game dialog; cancelling it returns
		// to the game, and the next back press asks again.
		click(alert(), BUTTON_NEUTRAL);
		assertEquals("开始", alert().getButton(BUTTON_POSITIVE).getText().toString());
		alert().cancel();
		idle();
		a.onBackPressed();
		assertEquals("真的要退出吗？", message(alert()));
		click(alert(), BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		GameActivity b = launch();
		// The relaunch restores the saved moves, reaching the same squares at moveNum 3.
		assertTrue(toast().startsWith("上次保存的棋局"));
		assertEquals(3, b.position.moveNum);
		assertArrayEquals(a.position.squares, b.position.squares);
	}

	@Test
	public void toolbarActsOnReleaseOverArmedSlotOnlyWhenIdle() {
		GameActivity a = start(3);
		pressTool(a, 1, MotionEvent.ACTION_DOWN);
		// Before any move, slot 1 is not available, so pressing it arms nothing.
		assertEquals(-1, a.armedTool);
		move(a, "h2e2");
		pressTool(a, 1, MotionEvent.ACTION_DOWN);
		assertEquals(1, a.armedTool);
		// Releasing over a slot other than the armed one disarms it without acting, so moveNum
		// stays 2.
		pressTool(a, 2, MotionEvent.ACTION_UP);
		assertEquals(-1, a.armedTool);
		assertEquals(2, a.position.moveNum);
		a.onBackPressed();
		idle();
		// While the back-press dialog is open, pendingTasks is 1, and both toolbar and menu undo
		// are ignored until it closes.
		assertEquals(1, a.pendingTasks);
		tool(a, 1);
		a.onOptionsItemSelected(new RoboMenuItem(0x7f08004d));
		assertEquals(2, a.position.moveNum);
		alert().cancel();
		idle();
		assertEquals(0, a.pendingTasks);
		tool(a, 1);
		assertEquals(1, a.position.moveNum);
	}

	@Test
	public void eachModeInflatesItsOwnMenu() {
		GameActivity a = start(3);
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(a);
		assertTrue(a.onPrepareOptionsMenu(m));
		// Two-player mode starts with the undo item disabled, keeps the item that is checked as
		// enabled, and has no hint item.
		assertFalse(m.findItem(0x7f08004d).isEnabled());
		assertTrue(m.findItem(0x7f08005c).isEnabled());
		assertNull(m.findItem(0x7f08004e));
		a.mode = 2;
		// restartGame is called after the direct mode change so that the game is rebuilt for mode
		// 2 before the menu is prepared again.
		a.restartGame();
		assertTrue(a.onPrepareOptionsMenu(m));
		assertEquals("提示", m.findItem(0x7f08004e).getTitle().toString());
		assertFalse(m.findItem(0x7f080050).isEnabled());
		assertNull(m.findItem(0x7f08005c));
		a.arenaMode = true;
		assertTrue(a.onPrepareOptionsMenu(m));
		// Arena mode retitles the same item and adds the rank-list item; the item selected next
		// opens a web page.
		assertEquals("放弃", m.findItem(0x7f080050).getTitle().toString());
		assertNotNull(m.findItem(0x7f080053));
		a.onOptionsItemSelected(m.findItem(0x7f080054));
		assertEquals("http://www.chess-site.example/users/",
				shadowOf(a).getNextStartedActivity().getDataString());
	}
}
