package com.syviria.chess;

import com.syviria.xqwdroid.Position;

/**
 * A move as four characters of UCCI coordinates, e.g. "h2e2": files a..i, ranks 0..9 from red's
 * side. Text that names no two board squares decodes to 0, no move.
 */
public final class MoveCodec {
	public static String encode(int mv) {
		return text(Position.moveSrc(mv)) + text(Position.moveDst(mv));
	}

	private static String text(int sq) {
		return "" + (char) ('a' + Position.fileX(sq) - 3) + (char) ('9' - Position.rankY(sq) + 3);
	}

	public static int decode(String text) {
		if (text.length() != 4) {
			return 0;
		}
		int src = square(text.charAt(0), text.charAt(1)), dst = square(text.charAt(2), text.charAt(3));
		return src == 0 || dst == 0 ? 0 : Position.encodeMove(src, dst);
	}

	private static int square(char file, char rank) {
		return file < 'a' || file > 'i' || rank < '0' || rank > '9' ? 0
				: Position.squareAt(file - 'a' + 3, '9' - rank + 3);
	}
}
