/*
 * Checks the Position rules engine directly, without the UI, on positions built from FEN strings.
 * The helpers load a FEN and then either test isLegalMove on each given move or play it. play
 * requires both the pseudo-legal test and makeMove to succeed, since makeMove is the step that
 * refuses moves leaving the king attacked. The cases cover each piece's moves and blocks, facing
 * kings and check, mate and stalemate, repetition scoring, handicap setups, the text move codec
 * and the level positions.
 */
package com.syviria.xqwdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syviria.chess.MoveCodec;
import com.syviria.xqwdroid.data.Levels;

import org.junit.Test;

public class PositionTest {
	private static Position pos(String fen) {
		Position p = new Position();
		p.fromFen(fen);
		return p;
	}

	private static void legal(Position p, boolean expected, String... moves) {
		for (String m : moves) {
			assertEquals(m, expected, p.isLegalMove(MoveCodec.decode(m)));
		}
	}

	/**
	 * A move that passes isLegalMove can still be rejected by makeMove, for example one that
	 * leaves the king attacked, so both are asserted.
	 */
	private static void play(Position p, String... moves) {
		for (String m : moves) {
			assertTrue(m, p.isLegalMove(MoveCodec.decode(m)) && p.makeMove(MoveCodec.decode(m)));
		}
	}

	@Test
	public void eachKindMovesAndIsBlocked() {
		Position p = pos(Position.startupFens[0]);
		// cannon, knight, elephant, advisor, king, rook, pawn; cannon captures over one screen
		legal(p, true, "h2e2", "h2h9", "b0c2", "b0a2", "c0e2", "d0e1", "e0e1", "a0a2", "a3a4");
		// no screen to capture, a screen for a plain move, knight leg, rook blocked, own piece,
		// shapes, uncrossed pawn sideways, the other side's piece
		legal(p, false, "h2h7", "b2b8", "b0d1", "a0a4", "a0a3", "d0d1", "e0e2", "a3b3", "h7h0", "e0e0");
		play(p, "h2e2");
		legal(p, true, "a6a5", "h7e7", "b9c7");
		legal(p, false, "a6a7", "a6b6", "e2e1");
		// A sparse position in which the elephant, the advisor, a pawn that has crossed the river
		// and the king can be tested one at a time.
		p = pos("4k4/9/9/9/4P4/2B6/3P5/3A5/9/3K5 w - - 0 1");
		legal(p, true, "c4a2", "e5d5", "e5e6", "d2e1", "d0d1", "d0e0");
		// elephant eye and river, pawn backwards, advisor and king out of shape or palace
		legal(p, false, "c4e2", "c4e6", "e5e4", "e5f6", "d3c3", "d2c3", "d2d1", "d0c0", "d0e1");
	}

	@Test
	public void kingsFaceAndMovesIntoCheckAreRefused() {
		Position p = pos("3r1k3/9/9/9/9/9/9/4R4/9/4K4 w - - 0 1");
		// A refused makeMove must leave the squares and moveNum exactly as they were.
		byte[] before = p.squares.clone();
		// into the rook's file, facing the king on an open file
		for (String m : new String[] {"e0d0", "e0f0"}) {
			assertTrue(p.isLegalMove(MoveCodec.decode(m)));
			assertFalse(m, p.makeMove(MoveCodec.decode(m)));
		}
		assertArrayEquals(before, p.squares);
		assertEquals(1, p.moveNum);
		p = pos("5k3/9/9/9/9/5R3/9/9/9/5K3 w - - 0 1");
		// The rook on f4 is the only piece between the two kings on the f-file, so moving it away
		// would leave them facing, and the move is refused.
		assertFalse(p.makeMove(MoveCodec.decode("f4e4")));
		play(p, "f4f8");
		assertTrue(p.inCheck());
		p = pos("5k3/9/9/9/9/9/9/9/9/5K3 b - - 0 1");
		// Kings facing on an open file count as check against the side to move.
		assertTrue(p.inCheck());
	}

	@Test
	public void mateIsNoLegalMove() {
		// On the first level, a2a9 mates without capturing; undoing it restores every square.
		Position p = pos(Levels.fens[0]);
		byte[] before = p.squares.clone();
		play(p, "a2a9");
		assertTrue(p.inCheck() && p.isMate() && !p.captured());
		p.undoMakeMove();
		assertArrayEquals(before, p.squares);
		assertFalse(p.isMate());
		// stalemate loses too
		p = pos(Levels.fens[2]);
		play(p, "c5c9", "e8d9", "c9d9", "e9e8", "f0f7");
		assertTrue(!p.inCheck() && p.isMate());
		p = pos(Levels.fens[3]);
		play(p, "f0f9", "d9d8", "f9a9", "e8d9", "e7f9");
		assertTrue(p.isMate());
		p = pos(Levels.fens[1]);
		play(p, "g0g8", "d7e8", "g8e8");
		assertTrue(p.isMate() && p.captured());
	}

	@Test
	public void perpetualCheckLosesPlainRepetitionDraws() {
		Position p = pos(Position.startupFens[0]);
		play(p, "b0c2", "b9c7", "c2b0");
		// Knights out and back: after three moves nothing has repeated, but the fourth restores
		// the start position, and repValue 0 scores it as a draw.
		assertEquals(0, p.repStatus());
		play(p, "c7b9");
		assertTrue(p.repStatus() > 0);
		assertEquals(0, Position.repValue(p.repStatus()));
		p = pos("4k4/9/9/9/9/9/9/9/9/R2K5 w - - 0 1");
		play(p, "a0a9", "e9e8", "a9a8", "e8e9");
		assertEquals(0, p.repStatus());
		play(p, "a8a9");
		// black to move; red checked on every move: black wins
		assertTrue(Position.repValue(p.repStatus()) > 0);
		play(p, "e9e8");
		assertTrue(Position.repValue(p.repStatus()) < 0);
	}

	@Test
	public void handicapAndSideAreRead() {
		Position p = pos(Position.startupFens[3]);
		// Pieces are counted by code: codes from 1 to 15 are red and codes of 16 and above are
		// black, so this handicap removes nine red pieces.
		int red = 0, black = 0;
		for (int sq = 0; sq < 256; sq++) {
			red += p.squares[sq] > 0 && p.squares[sq] < 16 ? 1 : 0;
			black += p.squares[sq] >= 16 ? 1 : 0;
		}
		assertEquals(7, red);
		assertEquals(16, black);
		// squareAt(10, 10) is h2 and squareAt(7, 10) is e2 (see the codec test), so files start at
		// x 3 and rank r sits at y 12 − r; (3, 9) is a3, (4, 12) is b0 and (4, 10) is b2.
		assertEquals(0, p.squares[Position.squareAt(3, 9)]);
		assertEquals(11, p.squares[Position.squareAt(4, 12)]);
		assertEquals(13, p.squares[Position.squareAt(4, 10)]);
		assertEquals(0, pos(Position.startupFens[1]).squares[Position.squareAt(4, 12)]);
		assertEquals(1, pos("4k4/9/9/9/9/9/9/9/9/3K5 b - - 0 1").sideToMove);
	}

	@Test
	public void moveCodecRoundTrip() {
		int mv = Position.encodeMove(Position.squareAt(10, 10), Position.squareAt(7, 10));
		assertEquals("h2e2", MoveCodec.encode(mv));
		assertEquals(mv, MoveCodec.decode("h2e2"));
		assertEquals("a9i0", MoveCodec.encode(MoveCodec.decode("a9i0")));
		Position p = pos(Position.startupFens[0]);
		// Each malformed text, including one with a trailing space, decodes to 0, which is never a
		// legal move.
		for (String s : new String[] {"zz99", "j0a0", "a0", "a0a:", "h2e2 "}) {
			assertEquals(s, 0, MoveCodec.decode(s));
			assertFalse(p.isLegalMove(MoveCodec.decode(s)));
		}
	}

	@Test
	public void levelsAreLegalRedToMove() {
		assertEquals(Levels.fens.length, Levels.count);
		for (String fen : Levels.fens) {
			Position p = pos(fen);
			assertEquals(fen, 0, p.sideToMove);
			assertFalse(fen, p.isMate() || p.inCheck());
			// With the side flipped, inCheck shows whether Red is attacking Black's king, which a
			// level's opening position must not do.
			p.sideToMove = 1;
			assertFalse(fen, p.inCheck());
		}
	}
}
