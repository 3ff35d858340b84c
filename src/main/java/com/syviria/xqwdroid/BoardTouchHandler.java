/*
 * Turns board touches and toolbar presses into game actions, reading and writing state that lives
 * on the shared GameActivity. Piece touches work through activity.selectedSquare. A press on a
 * piece of the side to move selects it, dragging previews a legal destination as a hint, and
 * lifting commits the move through makeMove. Toolbar tools follow a press-to-arm, release-to-fire
 * cycle tracked in activity.armedTool.
 */
package com.syviria.xqwdroid;

import android.content.Context;
import android.view.MotionEvent;

final class BoardTouchHandler extends BoardView {
	final GameActivity activity;
	
	BoardTouchHandler(GameActivity activity,
			Context context, int width, int height,
			int boardSize) {
		super(context, width, height, boardSize);
		this.activity = activity;
	}
	
	/**
	 * Returns true only when it redrew the board. That needs a changed highlight and an existing
	 * selection, and then only a legal move from the selected square to sq is shown, with sq as
	 * the hint square.
	 */
	private boolean tryMove(int sq, boolean highlightChanged) {
		if (!highlightChanged || activity.selectedSquare == 0) {
			return false;
		}
		int mv = Position.encodeMove(activity.selectedSquare, sq);
		if (activity.position.isLegalMove(mv)) {
			showWithHint(sq);
			return true;
		} else {
			return false;
		}
	}
	
	private void showWithHint(int hintSq) {
		activity.board.showPosition(activity.position, activity.selectedSquare,
				0, hintSq, false, activity.toolbar);
	}
	
	@Override
	final void onSelectionCleared() {
		showWithHint(0);
	}
	
	/**
	 * On a press, a flagged tool is armed. On release, the armed tool is cleared and its
	 * action runs only if toolId is that same tool. -1 means no tool is armed.
	 */
	@Override
	final void onToolbarClick(int toolId, boolean released) {
		if (released) {
			if (activity.armedTool >= 0) {
				boolean sameTool = toolId == activity.armedTool;
				activity.armedTool = -1;
				activity.redraw();
				if (sameTool) {
					activity.handleMenuAction(activity.toolbar.values[toolId]);
				}
			}
		} else {
			if (activity.toolbar.flags[toolId]) {
				activity.armedTool = toolId;
				activity.redraw();
			}
		}
	}
	
	@Override
	final boolean onPieceMove(int sq, int action, boolean highlightChanged) {
		// While a game result is set or the engine state is nonzero, every touch is ignored and
		// nothing is redrawn.
		if (activity.gameResult != 0 || activity.engineState != 0) {
			return false;
		}
		boolean redrawn;
		if (action == MotionEvent.ACTION_MOVE) {
			redrawn = tryMove(sq, highlightChanged);
		} else if (action == MotionEvent.ACTION_UP) {
			redrawn = false;
			// Lifting with no selection does nothing; otherwise makeMove's return value decides
			// whether the board counts as redrawn.
			if (activity.selectedSquare != 0) {
				int mv = Position.encodeMove(activity.selectedSquare, sq);
				redrawn = activity.makeMove(mv, false);
			}
		} else {
			// Any other action, such as a press, first checks whether the touched square holds a
			// piece carrying the side-to-move tag bit. If not, the square is treated as a move
			// target; if so, it becomes the new selection with a sound and a redraw without hint.
			if ((activity.position.squares[sq] &
					Position.sideTag(activity.position.sideToMove)) == 0) {
				redrawn = tryMove(sq, highlightChanged);
			} else {
				activity.playSound(0);
				activity.selectedSquare = sq;
				showWithHint(0);
				redrawn = true;
			}
		}
		return redrawn;
	}
}
