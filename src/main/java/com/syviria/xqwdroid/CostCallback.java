/*
 * Handles the server's reply to a paid undo, a '|'-separated "cost|count" string, by toasting the
 * charge or the remaining free undos and then undoing the move.
 */
package com.syviria.xqwdroid;

import com.mirezo.util.IntUtils;

final class CostCallback implements MessageSink {
	final GameActivity activity;
	
	CostCallback(GameActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void showMessage(String message) {
		String[] msgs = message.split("\\|");
		// A reply with fewer than two fields counts as a failure, so no undo happens.
		if (msgs.length < 2) {
			activity.showToast("无法访问用户中心，请稍后再试", true);
			return;
		}
		int cost = IntUtils.parseIntOrZero(msgs[0]);
		int count = IntUtils.parseIntOrZero(msgs[1]);
		if (cost > 0) {
			activity.showToast("本次悔棋花费 " + GameActivity.formatScore(cost) + " 元", true);
		} else if (count < 50) {
			activity.showToast("您还有 " + count + " 次悔棋可用", true);
		}
		activity.lastHintTime = System.currentTimeMillis();
		activity.undoMove();
	}
}
