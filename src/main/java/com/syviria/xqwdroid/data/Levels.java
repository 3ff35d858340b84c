package com.syviria.xqwdroid.data;

/**
 * The puzzles: red to move and mate, in the FEN form sent to the engine.
 */
public final class Levels {
	public static final String[] fens = {
		// Mate in 1: a2a9, before black mates with g5g0.
		"3k5/8R/9/9/6r2/9/9/R8/7r1/4K4 w - - 0 1",
		// Mate in 2: g0g8 d7e8 g8e8.
		"3k5/9/3a5/9/9/9/9/9/9/4KRR2 w - - 0 1",
		// Mate in 3: c5c9 e8d9 c9d9 e9e8 f0f7, black left without a move.
		"4k4/4a4/5a3/9/2R6/9/9/9/9/3K1R3 w - - 0 1",
		// Mate in 3: f0f9 d9d8 f9a9 e8d9 e7f9.
		"3k5/4a4/3aN4/9/9/9/9/9/9/4KR3 w - - 0 1"};
	public static final int count = fens.length;
}
