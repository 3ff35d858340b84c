package com.syviria.xqwdroid.data;

/**
 * The user-centre login (cookie) and the Weibo authorization, as kept in the preferences.
 */
public final class Account {
	public String userName = "", cookie = "", weiboId = "", accessToken = "", screenName = "";
	public boolean remember = true;
}
