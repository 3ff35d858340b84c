package com.syviria.xqwdroid;

/**
 * One frame's state for BoardView's draw thread: a copy of the pieces, the marked squares and
 * the animation counters.
 */
final class BoardState {
	byte[] pieces = new byte[256];
	int selected, fromSq, toSq, hintSq, kingSq, kingPiece;
	int moveFrames, shakeFrames, flashSign;
	// The pieces shown beside the board, four areas of eight slots.
	int[][] slots = new int[4][8];
	UserOptions options;
}
