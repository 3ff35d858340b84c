/*
 * Parses the user-center profile reply, a '|'-separated record of at least eight fields. It stores
 * the rating and the unlimited-undo flag on the activity, then shows a titled card with net wins,
 * rating, optional ranking, and either VIP status or the free undos and balance.
 */
package com.syviria.xqwdroid;

import com.mirezo.util.IntUtils;

final class UserInfoCallback implements MessageSink {
	final GameActivity activity;
	
	UserInfoCallback(GameActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void showMessage(String message) {
		int netWins, freeRetracts;
		// The limit of -1 keeps trailing empty fields, so "x|1|2|3|4|5|6|" still yields eight
		// fields and passes the check.
		String[] msgs = message.split("\\|", -1);
		if (msgs.length < 8) {
			activity.showToast("无法访问用户中心，请稍后再试", true);
			return;
		}
		netWins = IntUtils.parseIntOrZero(msgs[1]);
		activity.rating = IntUtils.parseIntOrZero(msgs[2]);
		// A ranking of 0, including an unparsable field, drops the ranking clause from the
		// message.
		int ranking = IntUtils.parseIntOrZero(msgs[3]);
		int balance = IntUtils.parseIntOrZero(msgs[4]);
		// Only the exact text "2" enables unlimited undos; any other value shows the free-undo
		// count and the balance instead.
		activity.unlimitedRetract = msgs[5].equals("2");
		freeRetracts = IntUtils.parseIntOrZero(msgs[6]);
		// A plus sign is added when netWins equals twice opponentNames.length.
		String msg = "净胜 " + netWins + (netWins == GameActivity.opponentNames.length * 2 ? "+" : "") +
				" 场，等级分：" + activity.rating + (ranking == 0 ? "" :
				"，排名第" + ranking + "名") +
				"；\n\n" + (activity.unlimitedRetract ? "本选手是VIP选手，可无限次悔棋。" :
				"还有 " + freeRetracts + " 次免费悔棋机会，账户余额是 " +
				GameActivity.formatScore(balance) + " 元。");
		activity.showTitledMessage(msg, activity.account.userName + "的参赛证");
	}
}
