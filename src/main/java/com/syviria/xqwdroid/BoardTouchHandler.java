package com.syviria.xqwdroid;

import android.content.Context;

import com.syviria.xqwdroid.Position;

final class BoardTouchHandler extends BoardView {
	final GameActivity activity;
	
	BoardTouchHandler(GameActivity activity,
			Context context, int squareNum, int pieceNum,
			int imageItems) {
		super(context, squareNum, pieceNum, imageItems);
		this.activity = activity;
	}
	
	/**
	 * Only previews the move. If the move from the selected square is legal, the board redraws
	 * with sq as target, but no move is made.
	 */
	private boolean tryMove(int sq, boolean anim) {
		// selectedSquare 0 means nothing is selected.
		if (!anim || activity.selectedSquare == 0) {
			return false;
		}
		int mv = Position.encodeMove(activity.selectedSquare, sq);
		if (activity.position.isLegalMove(mv)) {
			toDisplayIndex(sq);
			return true;
		} else {
			return false;
		}
	}
	
	private void toDisplayIndex(int sq) {
		activity.board.showPosition(activity.position, activity.selectedSquare,
				0, sq, false, activity.searchInfo);
	}
	
	@Override
	final void onSelectionCleared() {
		toDisplayIndex(0);
	}
	
	/**
	 * With down false, a flagged tool is armed. With down true, the armed tool is cleared and its
	 * action runs only if toolId is that same tool. -1 means no tool is armed.
	 */
	@Override
	final void onToolbarClick(int toolId, boolean down) {
		if (down) {
			if (activity.engineSearchId >= 0) {
				boolean conf = toolId == activity.engineSearchId;
				activity.engineSearchId = -1;
				activity.redraw();
				if (conf) {
					activity.handleMenuAction(activity.searchInfo.values[toolId]);
				}
			}
		} else {
			if (activity.searchInfo.flags[toolId]) {
				activity.engineSearchId = toolId;
				activity.redraw();
			}
		}
	}
	
	@Override
	final boolean onPieceMove(int sq, int step, boolean anim) {
		// Input is ignored while gameResult or engineState is nonzero.
		if (activity.gameResult != 0 || activity.engineState != 0) {
			return false;
		}
		boolean anim2;
		if (step == 2) {
			anim2 = tryMove(sq, anim);
		} else if (step == 1) {
			anim2 = false;
			if (activity.selectedSquare != 0) {
				int mv = Position.encodeMove(activity.selectedSquare, sq);
				anim2 = activity.makeMove(mv, false);
			}
		} else {
			// A square without a piece of the side to move is treated as a target; otherwise it
			// becomes the new selection.
			if ((activity.position.squares[sq] &
					Position.sideTag(activity.position.sideToMove)) == 0) {
				anim2 = tryMove(sq, anim);
			} else {
				activity.playSound(0);
				activity.selectedSquare = sq;
				toDisplayIndex(0);
				anim2 = true;
			}
		}
		return anim2;
	}
}
