/*
 * Drives the arena mode end to end against the harness's test server. Each test seeds accounts and
 * server-side values, launches GameActivity and answers its dialogs in order. It then checks both
 * the activity's fields and the arena record the server keeps for the user. The helpers cover the
 * recurring steps: reading the current alert's text, playing a move until the engine has answered,
 * filling in the login dialog and opening the player's card. The last three wait on the resulting
 * state before they return, so the next step sees a settled screen.
 */
package com.syviria.xqwdroid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArenaTest {
	/**
	 * Returns an empty string when the current alert has no message, so waitFor conditions can
	 * call contains on it while a list or login dialog is up.
	 */
	static String message() {
		CharSequence m = shadowOf(alert()).getMessage();
		return m == null ? "" : m.toString();
	}

	static void playAndWait(GameActivity a) {
		move(a, "h2e2");
		// The game starts at moveNum 1, so one player move plus the engine's answer gives 3;
		// engineState 0 is how these tests tell that the engine has stopped.
		waitFor("engine reply", () -> a.position.moveNum == 3 && a.engineState == 0);
	}

	static void logIn(String name, String password) {
		AlertDialog login = alert();
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		click(login, BUTTON_POSITIVE);
		// The login dialog gives way to the opponent list, so the condition waits for a different
		// alert that also has a list view.
		waitFor("opponent list", () -> alert() != login && alert().getListView() != null);
	}

	static void showCard(GameActivity a) {
		// The card's text arrives asynchronously, so the wait is on its content rather than on the
		// dialog appearing.
		shadowOf(a).clickMenuItem(0x7f080052);
		waitFor("player's card", () -> message().contains("等级分"));
	}

	@Test
	public void arenaSession() {
		server().addUser("0arena5", "secret5");
		server().addUser("rival5", "secret5");
		prefs("mode", 3);
		GameActivity a = launch();
		// A cancelled login leaves the arena for the New Game dialog.
		click(alert(), BUTTON_NEGATIVE);
		// This cancels the login dialog, and the check below confirms that arena mode is off
		// again.
		click(alert(), BUTTON_NEGATIVE);
		assertFalse(a.arenaMode);
		// The New Game dialog's negative button is the arena entry, so this brings the login
		// dialog back.
		click(alert(), BUTTON_NEGATIVE);
		logIn("0arena5", "secret5");
		// A fresh account is offered exactly one opponent, and the activity still reports
		// gameResult 3 while the list is up.
		assertEquals(1, alert().getListView().getCount());
		assertEquals(3, a.gameResult);
		click(alert(), BUTTON_POSITIVE);
		waitFor("first game", () -> a.board.topText.startsWith("太史慈(1250)"));
		// An arena game runs in mode 0, with the opponent and rating shown at the start of the
		// board's top text.
		assertEquals(0, a.mode);

		// A loss against the top opponent: net wins 1 -> 0, rating -16, rank 1 -> lower.
		server().setNetWins("0arena5", 1);
		showCard(a);
		assertTrue(message().contains("等级分：1500，排名第1名"));
		click(alert(), BUTTON_POSITIVE);
		// Action 4, once confirmed, produces the loss described above; the server record then
		// shows net wins 0 and rating 1500 − 16 = 1484.
		a.handleMenuAction(4);
		click(alert(), BUTTON_POSITIVE);
		waitFor("next-game question", () -> message().contains("是否开始下一场对局"));
		assertArrayEquals(new int[] {0, 1484, 3, -1}, server().arenaRecord("0arena5"));
		click(alert(), BUTTON_POSITIVE);
		waitFor("second game", () -> a.gameResult == 0 && a.position.moveNum == 1);

		// Abort, play elsewhere, then entering the arena again restores the game.
		server().setNetWins("0arena5", 12);
		playAndWait(a);
		// The two moves just played are kept, to compare with the game reloaded after the round
		// trip below.
		int[] moves = {a.position.moves[1], a.position.moves[2]};
		a.handleMenuAction(0);
		click(alert(), BUTTON_POSITIVE);
		assertFalse(a.arenaMode);
		// The record's fourth entry dropping to 0 is how these tests recognise that the server has
		// suspended the game.
		waitFor("suspended", () -> server().arenaRecord("0arena5")[3] == 0);
		click(alert(), BUTTON_POSITIVE);
		assertEquals(1, a.position.moveNum);
		a.handleMenuAction(0);
		click(alert(), BUTTON_NEGATIVE);
		// Taking the negative button of the New Game dialog enters the arena again, which reloads
		// the suspended game at move 3 together with the net wins set on the server.
		waitFor("reloaded", () -> a.position.moveNum == 3);
		assertTrue(a.arenaMode);
		assertEquals(12, a.arenaPoints);
		assertArrayEquals(moves, new int[] {a.position.moves[1], a.position.moves[2]});

		// Abandoning is a loss; the next opponent is the sixth, whose undos cost.
		a.handleMenuAction(8);
		click(alert(), BUTTON_POSITIVE);
		waitFor("next-game question", () -> message().contains("是否开始下一场对局"));
		click(alert(), BUTTON_POSITIVE);
		waitFor("game against 黄盖", () -> a.board.topText.startsWith("黄盖(1550)"));
		playAndWait(a);
		a.handleMenuAction(1);
		// This undo is paid for, and the toast reports the undos left.
		waitFor("paid undo", () -> a.position.moveNum == 1);
		assertEquals("您还有 2 次悔棋可用", toast());
		server().setFreeUndos("0arena5", 0);
		playAndWait(a);
		// Clearing lastHintTime keeps the time check out of the way, so the outcome turns on the
		// server's answer to the undo.
		a.lastHintTime = 0;
		a.handleMenuAction(1);
		waitFor("refused undo", () -> "无法访问用户中心，请稍后再试".equals(toast()));
		assertEquals(3, a.position.moveNum);

		showCard(a);
		// The rank is matched by pattern because it depends on the other users on the test server;
		// the rating is 1484 − 16 after the abandoned game.
		assertTrue(message().matches("净胜 12 场，等级分：1468，排名第[2-9]\\d*名；\n\n还有 0 次免费悔棋机会，账户余额是 0.00 元。"));
	}

	@Test
	public void quitSuspendsRunningGameForNextStart() {
		server().addUser("quitter6", "secret6");
		GameActivity a = launch();
		click(alert(), BUTTON_NEGATIVE);
		logIn("quitter6", "secret6");
		click(alert(), BUTTON_POSITIVE);
		waitFor("first game", () -> a.board.topText.startsWith("太史慈(1250)"));
		playAndWait(a);
		move(a, "b0c2");
		waitFor("engine reply", () -> a.position.moveNum == 5 && a.engineState == 0);
		a.onBackPressed();
		click(alert(), BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		waitFor("suspended", () -> server().arenaRecord("quitter6")[3] == 0);

		GameActivity b = launch();
		waitFor("resumed", () -> b.position.moveNum == 5);
		assertTrue(b.arenaMode);
		assertTrue(b.board.topText.startsWith("太史慈(1250)"));
		assertArrayEquals(a.position.squares, b.position.squares);
	}
}
