package com.syviria.xqwdroid;

import com.mirezo.crypto.Rc4KeyStream;

import java.util.Arrays;

/**
 * The rules. Squares are x + 16 * y of a 16-wide grid, the board on files 3..11 and ranks 3..12
 * (rank 3 black's back rank). A move is src + 256 * dst; 0 is no move.
 */
public final class Position {
	static final String[] startupFens = {
		"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1",
		"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKABNR w - - 0 1",
		"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/R1BAKAB1R w - - 0 1",
		"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/9/1C5C1/9/RN2K2NR w - - 0 1"};
	// A game ends after 100 plies without a capture, so no game comes near this.
	private static final int MAX_MOVES = 4096;
	// Zobrist keys per piece code and square; code 0 keeps zeros.
	private static final long[][] zobrist = new long[23][256];

	static {
		Rc4KeyStream rc4 = new Rc4KeyStream(new byte[] {0});
		for (int pc = 8; pc < 23; pc++) {
			for (int sq = 0; sq < 256; sq++) {
				zobrist[pc][sq] = (long) rc4.nextInt() << 32 ^ (rc4.nextInt() & 0xffffffffL);
			}
		}
	}

	byte[] squares = new byte[256];
	int sideToMove, moveNum;
	// Index i holds move i, the piece it took, whether it gave check and the key after it.
	int[] moves = new int[MAX_MOVES];
	int[] capturedPieces = new int[MAX_MOVES];
	private boolean[] checks = new boolean[MAX_MOVES];
	private long[] keys = new long[MAX_MOVES];
	private long key;

	public static boolean inBoard(int sq) {
		int x = fileX(sq), y = rankY(sq);
		return x >= 3 && x <= 11 && y >= 3 && y <= 12;
	}

	public static int fileX(int sq) {
		return sq & 15;
	}

	public static int rankY(int sq) {
		return sq >> 4;
	}

	public static int squareAt(int x, int y) {
		return x + (y << 4);
	}

	static int flipSquare(int sq) {
		return 254 - sq;
	}

	public static int moveSrc(int mv) {
		return mv & 255;
	}

	public static int moveDst(int mv) {
		return mv >> 8;
	}

	public static int encodeMove(int src, int dst) {
		return src + (dst << 8);
	}

	// 8 for red, 16 for black: the bit every piece code of that side has.
	static int sideTag(int side) {
		return 8 << side;
	}

	// Bit 0: a repetition; bit 1: the side to move checked on each of its moves of the cycle;
	// bit 2: the opponent did. repValue gives -1 (side to move loses), 1 (wins) or 0 (a draw).
	static int repValue(int status) {
		return (status >> 2 & 1) - (status >> 1 & 1);
	}

	void fromFen(String fen) {
		Arrays.fill(squares, (byte) 0);
		key = 0;
		int x = 3, y = 3, i = 0;
		for (char c; i < fen.length() && (c = fen.charAt(i)) != ' '; i++) {
			if (c == '/') {
				x = 3;
				y++;
			} else if (c >= '1' && c <= '9') {
				x += c - '0';
			} else {
				put(squareAt(x++, y), "kabnrcp".indexOf(Character.toLowerCase(c))
						+ (Character.isUpperCase(c) ? 8 : 16));
			}
		}
		sideToMove = fen.startsWith("b", i + 1) ? 1 : 0;
		moveNum = 1;
		keys[0] = key;
	}

	private void put(int sq, int pc) {
		key ^= zobrist[squares[sq]][sq] ^ zobrist[pc][sq];
		squares[sq] = (byte) pc;
	}

	private int between(int src, int dst) {
		int step = fileX(src) == fileX(dst) ? (dst > src ? 16 : -16) : (dst > src ? 1 : -1);
		int n = 0;
		for (int sq = src + step; sq != dst; sq += step) {
			n += squares[sq] != 0 ? 1 : 0;
		}
		return n;
	}

	// The shape of a move of the piece on src to dst, blocking included.
	private boolean canReach(int src, int dst) {
		int pc = squares[src], dx = fileX(dst) - fileX(src), dy = rankY(dst) - rankY(src);
		int ax = Math.abs(dx), ay = Math.abs(dy), y = rankY(dst);
		boolean red = pc < 16;
		boolean palace = fileX(dst) >= 6 && fileX(dst) <= 8 && (red ? y >= 10 : y <= 5);
		switch (pc & 7) {
			case 0:
				return ax + ay == 1 && palace;
			case 1:
				return ax == 1 && ay == 1 && palace;
			case 2:
				return ax == 2 && ay == 2 && (red ? y >= 8 : y <= 7) && squares[(src + dst) >> 1] == 0;
			case 3:
				return ax + ay == 3 && ax > 0 && ay > 0
						&& squares[ax == 2 ? src + dx / 2 : src + dy / 2 * 16] == 0;
			case 4:
				return (dx == 0 || dy == 0) && between(src, dst) == 0;
			case 5:
				return (dx == 0 || dy == 0) && between(src, dst) == (squares[dst] == 0 ? 0 : 1);
			default:
				return dx == 0 && dy == (red ? -1 : 1)
						|| ay == 0 && ax == 1 && (red ? rankY(src) <= 7 : rankY(src) >= 8);
		}
	}

	// The right piece of the side to move, the move's shape; a move into check is makeMove's.
	boolean isLegalMove(int mv) {
		int src = moveSrc(mv), dst = moveDst(mv), tag = sideTag(sideToMove);
		return inBoard(src) && inBoard(dst) && (squares[src] & tag) != 0
				&& (squares[dst] & tag) == 0 && canReach(src, dst);
	}

	// The side to move is attacked at its king, or the kings face each other on an open file.
	boolean inCheck() {
		int tag = sideTag(sideToMove), king = 0, other = 0;
		for (int sq = 0; sq < 256; sq++) {
			king = squares[sq] == tag ? sq : king;
			other = squares[sq] == 24 - tag ? sq : other;
		}
		for (int sq = 0; sq < 256; sq++) {
			if ((squares[sq] & 24 - tag) != 0 && canReach(sq, king)) {
				return true;
			}
		}
		return other != 0 && fileX(other) == fileX(king) && between(king, other) == 0;
	}

	boolean makeMove(int mv) {
		int src = moveSrc(mv), dst = moveDst(mv), pc = squares[dst];
		put(dst, squares[src]);
		put(src, 0);
		if (inCheck()) {
			put(src, squares[dst]);
			put(dst, pc);
			return false;
		}
		sideToMove ^= 1;
		moves[moveNum] = mv;
		capturedPieces[moveNum] = pc;
		checks[moveNum] = inCheck();
		keys[moveNum] = key;
		moveNum++;
		return true;
	}

	void undoMakeMove() {
		moveNum--;
		sideToMove ^= 1;
		int mv = moves[moveNum];
		put(moveSrc(mv), squares[moveDst(mv)]);
		put(moveDst(mv), capturedPieces[moveNum]);
	}

	boolean captured() {
		return capturedPieces[moveNum - 1] != 0;
	}

	boolean isMate() {
		for (int mv = 0; mv < 65536; mv++) {
			if (isLegalMove(mv) && makeMove(mv)) {
				undoMakeMove();
				return false;
			}
		}
		return true;
	}

	// Looks back to the last capture for the present position with the same side to move.
	int repStatus() {
		boolean selfChecks = true, oppChecks = true;
		for (int i = moveNum - 1; i > 0 && capturedPieces[i] == 0; i--) {
			if ((moveNum - i) % 2 == 1) {
				oppChecks &= checks[i];
			} else {
				selfChecks &= checks[i];
				if (keys[i - 1] == key) {
					return 1 | (selfChecks ? 2 : 0) | (oppChecks ? 4 : 0);
				}
			}
		}
		return 0;
	}
}
