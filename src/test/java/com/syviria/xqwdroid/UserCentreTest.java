/*
 * Exercises the user-centre dialogs against the test server: password login, registration with a
 * captcha, a login through the weibo web page, and sending feedback. The dialogs open one from
 * another, arena entry to login and login to registration, so each step waits for the next dialog
 * before typing into it. Captcha answers are taken from the server by the session id held in the
 * click listener. The tests then check both the server's data and what the activity stores in its
 * account object and preferences.
 */
package com.syviria.xqwdroid;

import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
	static final int OK = AlertDialog.BUTTON_POSITIVE;

	// Enters the arena from the New Game dialog; with no login the login dialog opens.
	static AlertDialog openLogin(GameActivity a) {
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		waitFor("login dialog", () -> dialog().findViewById(R.id.login_username) != null);
		return alert();
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static void waitToast(String text) {
		waitFor(text, () -> text.equals(toast()));
	}

	@Test
	public void passwordLogin() {
		server().addUser("alice", "secret1");
		GameActivity a = launch();
		AlertDialog login = openLogin(a);
		type(login, R.id.login_username, "alice");
		type(login, R.id.login_password, "wrong12");
		click(login, OK);
		// A wrong password keeps the login dialog open, so the same dialog can be retried.
		waitToast("用户名或密码不正确");
		assertTrue(login.isShowing());
		type(login, R.id.login_password, "secret1");
		click(login, OK);
		waitFor("login", () -> !login.isShowing());
		assertEquals("alice", a.account.userName);
		assertTrue(a.account.cookie.length() > 0);
		// After login, the session cookie is what is stored under the password key, together with
		// the user name.
		assertEquals(a.account.cookie, a.prefs.getString("password", ""));
		assertEquals("alice", a.prefs.getString("username", ""));
	}

	@Test
	public void registration() {
		server();
		GameActivity a = launch();
		AlertDialog login = openLogin(a);
		click(login, AlertDialog.BUTTON_NEUTRAL);
		// The registration dialog shows once its captcha has arrived.
		waitFor("captcha", () -> dialog().findViewById(R.id.register_username) != null);
		AlertDialog reg = alert();
		type(reg, R.id.register_username, "bobby");
		type(reg, R.id.register_password, "secret1");
		type(reg, R.id.register_repeat, "secret1");
		// The OK button's listener holds the captcha session, which is used to ask the server for
		// the answer.
		RegisterClickListener sender =
				(RegisterClickListener) shadowOf(reg.getButton(OK)).getOnClickListener();
		type(reg, R.id.register_captcha, server().captchaFor(sender.sessionId));
		click(reg, OK);
		// No email: refused here, no request (no progress dialog) is made.
		assertEquals("所有信息(用户名、密码、Email、验证码)都是必填的", toast());
		assertSame(reg, dialog());
		type(reg, R.id.register_email, "bob@example.cn");
		click(reg, OK);
		waitFor("registered", () -> !reg.isShowing());
		assertEquals("您已成功注册了帐号[bobby]，现在就可以登录了", toast());
		// Registration creates an arena record for the new user and returns to the login dialog,
		// which is still open.
		assertNotNull(server().arenaRecord("bobby"));
		assertTrue(login.isShowing());
	}

	@Test
	public void weiboLoginOfNewWeiboUser() {
		String token = server().issueWeiboToken("U77", "棋友小明");
		GameActivity a = launch();
		AlertDialog login = openLogin(a);
		RadioButton rbWeibo = (RadioButton) login.findViewById(R.id.login_mode_weibo);
		rbWeibo.performClick();
		assertTrue(rbWeibo.isChecked());
		assertFalse(((RadioButton) login.findViewById(R.id.login_mode_password)).isChecked());
		click(login, OK);
		WebView web = (WebView) dialog().findViewById(R.id.weibo);
		// This simulates the page redirecting with the token and uid in the fragment, which the
		// client picks up to continue the login.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://www.chess-portal.example/xqwizard/weibo.htm#access_token=" + token
				+ "&uid=U77");
		waitFor("register dialog", () -> dialog().findViewById(R.id.weibo_username) != null);
		AlertDialog name = alert();
		assertEquals("棋友小明", ((EditText) name.findViewById(R.id.weibo_username)).getText()
				.toString());
		// A weibo user who is new to the site confirms a user name, taken from the weibo nickname,
		// which finishes the login and closes both dialogs.
		click(name, OK);
		waitFor("login", () -> !login.isShowing());
		assertFalse(name.isShowing());
		assertEquals("棋友小明", a.account.userName);
		assertEquals("U77", a.account.weiboId);
		assertEquals(token, a.prefs.getString("access_token", ""));
		assertTrue(a.account.cookie.length() > 0);
	}

	@Test
	public void feedback() {
		server();
		prefs("movelist", "h2e2");
		prefs("email", "me@example.cn");
		GameActivity a = launch();
		a.handleMenuAction(11);
		AlertDialog d = alert();
		SuggestionPanel panel = (SuggestionPanel) shadowOf(d.getButton(OK)).getOnClickListener();
		// The captcha loads asynchronously; the panel's session id is set once it has arrived, and
		// the email field is filled from the stored email.
		waitFor("captcha", () -> panel.sessionId != null);
		assertNotNull(((ImageView) d.findViewById(R.id.suggest_captcha_image)).getDrawable());
		assertEquals("me@example.cn", panel.emailField.getText().toString());
		String session = panel.sessionId, code = server().captchaFor(session);
		type(d, R.id.suggest_email, "you@example.cn");
		type(d, R.id.suggest_text, "提示再多一些");
		// Either of two codes is chosen so that the typed answer can never equal the real one.
		type(d, R.id.suggest_captcha, code.equals("0000") ? "1111" : "0000");
		click(d, OK);
		waitToast("验证码错误，请重新输入");
		// The checked captcha is used up: the next send finds it expired and gets a new one.
		type(d, R.id.suggest_captcha, code);
		click(d, OK);
		waitToast("验证码已过期，请重新输入");
		// The expired captcha is replaced by a new one, so the session id changes.
		waitFor("new captcha", () -> !session.equals(panel.sessionId));
		type(d, R.id.suggest_captcha, server().captchaFor(panel.sessionId));
		click(d, OK);
		waitFor("sent", () -> !d.isShowing());
		String[] last = server().suggestions().get(server().suggestions().size() - 1);
		assertArrayEquals(new String[] {"you@example.cn", "提示再多一些"}, last);
		// The email just used becomes the first stored email and is saved to preferences.
		assertEquals("you@example.cn", a.emails[0]);
		assertEquals("you@example.cn", a.prefs.getString("email", ""));
	}
}
