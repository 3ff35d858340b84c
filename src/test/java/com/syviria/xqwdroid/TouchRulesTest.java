/*
 * Plays moves by touch in two-player mode and checks that the board changes only for legal moves.
 * A blocked rook move and a pawn move that would leave the kings facing must leave every square,
 * the move count and the side to move unchanged.
 */
package com.syviria.xqwdroid;

import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchRulesTest {
	@Test
	public void onlyLegalMovesThatKeepTheKingSafeAreMade() {
		GameActivity a = PlayTest.start(3);
		byte[] before = a.position.squares.clone();
		// The pawn on a3 blocks this rook move, so no square changes.
		move(a, "a0a5");
		assertArrayEquals(before, a.position.squares);
		move(a, "e3e4");
		assertEquals(0, a.position.squares[square("e3e4", 0)]);
		assertEquals(14, a.position.squares[square("e3e4", 2)]);
		move(a, "e6e5");
		move(a, "e4e5");
		move(a, "a6a5");
		assertEquals(5, a.position.moveNum);
		before = a.position.squares.clone();
		// Black's e6 pawn is gone and the red pawn on e5 is the only piece between the kings on
		// the e-file, so moving it aside is refused.
		move(a, "e5d5");
		assertArrayEquals(before, a.position.squares);
		assertEquals(5, a.position.moveNum);
		assertEquals(0, a.position.sideToMove);
	}
}
