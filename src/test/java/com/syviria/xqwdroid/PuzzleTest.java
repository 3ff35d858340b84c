/*
 * Covers puzzle mode, mode 2, in which each level loads a fixed position from Levels. The tests
 * solve or fail the first level and ask for hints, checking the score saved in preferences, the
 * next level's squares, and the board's pending draw state. The board state is read through
 * reflection: the private pendingState reference holds the BoardState the view will draw next. One
 * test also renders a frame with drawFrame and compares pixels.
 */
package com.syviria.xqwdroid;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.syviria.xqwdroid.data.Levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
	private static String message() {
		return shadowOf(alert()).getMessage().toString();
	}

	@Test
	public void solvingFirstPuzzleSavesScoreAndUnlocksNext() {
		// Starting mode 2 opens level 1, announced by a toast; a2a9 mates at once and saves a
		// score of 1.
		GameActivity a = PlayTest.start(2);
		assertEquals("第1关", toast());
		move(a, "a2a9");
		assertEquals(1, a.gameResult);
		assertEquals(1, a.prefs.getInt("score", 0));
		assertEquals("祝贺你过关！\n是否进入下一关？", message());
		click(alert(), BUTTON_POSITIVE);
		assertEquals(1, a.boothLevel);
		assertEquals("第2关", toast());
		Position level2 = new Position();
		level2.fromFen(Levels.fens[1]);
		assertArrayEquals(level2.squares, a.position.squares);
	}

	@Test
	public void hintFlashesEngineMoveWithoutMakingIt() throws Exception {
		GameActivity a = PlayTest.start(2);
		a.handleMenuAction(2);
		waitFor("hint", () -> a.engineState == 0);
		assertEquals(1, a.position.moveNum);
		// The hint is only shown on the board: moveNum stays 1 while the pending state carries the
		// from and to squares and a nonzero flash sign.
		BoardState s = (BoardState) ((AtomicReference) field(a.board, "pendingState")).get();
		assertEquals(square("a2a9", 0), s.fromSq);
		assertEquals(square("a2a9", 2), s.toSq);
		assertNotEquals(0, s.flashSign);
		a.handleMenuAction(2);
		// A second hint this soon is refused with a toast, and the engine is not started.
		assertEquals("您只思考了不到一分钟时间，请再多想想吧", toast());
		assertEquals(0, a.engineState);
	}

	/**
	 * Reads a private BoardView field through reflection.
	 */
	private static Object field(BoardView board, String name) throws Exception {
		Field f = BoardView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(board);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hintWhileInCheckKeepsTheMarkedKingOnTheBoard() throws Exception {
		GameActivity a = PlayTest.start(2);
		move(a, "i8g8");
		PlayTest.reply(a, 3);
		// After the engine's reply, the player's king is in check, so the hint's pending state
		// must still mark the king's square.
		assertTrue(a.position.inCheck());
		a.handleMenuAction(2);
		waitFor("hint", () -> a.engineState == 0);
		BoardState s = (BoardState) ((AtomicReference) field(a.board, "pendingState")).get();
		assertEquals(square("e0e0", 0), s.kingSq);
		Bitmap frame = Bitmap.createBitmap((Integer) field(a.board, "viewWidth"),
				(Integer) field(a.board, "viewHeight"), Bitmap.Config.ARGB_8888);
		Method draw = BoardView.class.getDeclaredMethod("drawFrame", Canvas.class, BoardState.class);
		Method piece = BoardView.class.getDeclaredMethod("pieceBitmap", int.class, int.class);
		draw.setAccessible(true);
		piece.setAccessible(true);
		// This draws the pending state into an offscreen bitmap.
		draw.invoke(a.board, new Canvas(frame), s);
		Bitmap king = (Bitmap) piece.invoke(a.board, s.kingPiece, s.kingSq);
		int cell = (Integer) field(a.board, "cellSize"), half = king.getWidth() / 2;
		// The centre pixel of the king's own bitmap must match the frame at the centre of the
		// king's cell, found as origin + cellSize × file (or rank) + half the bitmap width.
		assertEquals(king.getPixel(half, half), frame.getPixel((Integer) field(a.board, "originX")
				+ cell * Position.fileX(s.kingSq) + half, (Integer) field(a.board, "originY")
				+ cell * Position.rankY(s.kingSq) + half));
	}

	@Test
	public void losingOffersRetryThatRestartsLevel() {
		GameActivity a = PlayTest.start(2);
		// a2a3 is a wrong move that lets the engine mate; the retry resets the level to move 1
		// without saving a score.
		move(a, "a2a3");
		waitFor("engine mate", () -> a.gameResult == 3);
		assertTrue(a.position.isMate());
		assertEquals("请再接再厉！\n是否再试一次？", message());
		click(alert(), BUTTON_POSITIVE);
		assertEquals(0, a.gameResult);
		assertEquals(1, a.position.moveNum);
		assertEquals(0, a.prefs.getInt("score", 0));
	}
}
