/*
 * Parses the arena server's reply to a game load and restores the activity from it. Points, rating
 * and the retract option are set first. Then either the game is reset when none is suspended, or
 * the suspended game is replayed onto the starting position.
 */
package com.syviria.xqwdroid;

import com.mirezo.util.IntUtils;
import com.syviria.chess.MoveCodec;

final class LoadGameCallback implements MessageSink {
	final GameActivity activity;
	final boolean reload;

	LoadGameCallback(GameActivity activity, boolean reload) {
		this.activity = activity;
		this.reload = reload;
	}

	@Override
	public final void showMessage(String message) {
		// "opponent|netWins|rating|rank|balance|vip|freeUndos|movelist", opponent -1 when no game
		// is suspended.
		String[] msgs = message.split("\\|", -1);
		// Fewer than eight fields is treated as a failed reply. Only a first load (reload false)
		// then leaves the arena.
		if (msgs.length < 8) {
			activity.showToast("无法访问用户中心，请稍后再试", true);
			if (!reload) {
				new LoadGameFailRunnable(activity).run();
			}
			return;
		}
		activity.arenaPoints = IntUtils.parseIntOrZero(msgs[1]);
		activity.rating = IntUtils.parseIntOrZero(msgs[2]);
		// Field 5 equal to "2" grants unlimited retracting; any other value turns it off.
		activity.unlimitedRetract = msgs[5].equals("2");
		int opponent = IntUtils.parseIntOrZero(msgs[0]);
		// Any negative opponent index, as the -1 the server sends, means there is no game to
		// resume.
		if (opponent < 0) {
			new ResetGameRunnable(activity).run();
			return;
		}
		// As restartGame, with the moves replayed before the engine may start.
		activity.opponentIndex = opponent;
		activity.board.topText = GameActivity.opponentNames[opponent] + "("
				+ activity.getOpponentRating() + ")";
		activity.position.fromFen(activity.getStartFen());
		// An empty movelist splits into one empty string, which decode turns into 0.
		String[] moves = msgs[7].split(" ");
		for (int i = 0; i < moves.length; i++) {
			int m = MoveCodec.decode(moves[i]);
			// A move that isLegalMove rejects is skipped, and the replay continues with the next
			// one.
			if (activity.position.isLegalMove(m)) {
				activity.position.makeMove(m);
			}
		}
		activity.resetGame();
		// Shown once the replayed position is in place.
		activity.showHint();
	}
}
