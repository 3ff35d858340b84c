/*
 * Holds fixed Chinese chess tips, plain text with no placeholders.
 */
package com.syviria.xqwdroid.data;

public final class Quotes {
	public static final String[] texts = {
		"先看对方的来意，再想自己的妙手。",
		"一步贪吃，常常换来满盘被动。",
		"车马炮要联手，单兵独进难成事。",
		"残局见真功，多下残局胜读十谱。",
		"输棋不可怕，怕的是不知道输在哪一步。"
	};
}
