package com.syviria.xqwdroid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeiboShareTest {
	/**
	 * Calls the client's override hook directly, so the app reads access_token and uid from the
	 * URL fragment and no page is loaded; the latest dialog must be the Weibo login one.
	 */
	static void redirect(String token) {
		WebView web = (WebView) dialog().findViewById(R.id.weibo);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://www.chess-portal.example/xqwizard/weibo.htm#access_token=" + token + "&uid=U5");
	}

	static void saveToWeibo(GameActivity a) {
		shadowOf(a).clickMenuItem(0x7f080055);
		click(alert(), BUTTON_POSITIVE);
	}

	@Test
	public void shareWonGame() throws Exception {
		StandInServer s = server();
		// Posts are counted from this point, so posts already on the server do not affect the
		// checks.
		int before = s.posts().size();
		prefs("weibo_alert", 1);
		GameActivity a = launch();
		((RadioButton) alert().findViewById(0x7f080011)).performClick();
		click(alert(), BUTTON_POSITIVE);
		// Red and black moves alternate, and the last one, red's, ends the game.
		for (String m : "b2b5 a9a8 b5c5 f9e8 c5c9".split(" ")) {
			move(a, m);
		}
		assertEquals(1, a.gameResult);
		// Share prompt, no token: the login page; cancelling it goes on to the game-over question.
		click(alert(), BUTTON_POSITIVE);
		dialog().cancel();
		idle();
		assertTrue(shadowOf(alert()).getMessage().toString().endsWith("是否再来一局？"));
		click(alert(), BUTTON_NEGATIVE);

		saveToWeibo(a);
		String token = s.issueWeiboToken("U5", "棋友五");
		redirect(token);
		// The post arrives asynchronously, so the count is polled instead of read once.
		waitFor("post", () -> s.posts().size() == before + 1);
		String[] post = s.posts().get(before);
		assertEquals(token, post[0]);
		assertTrue(post[1], post[1].startsWith("#象棋巫师#双人对弈(红胜) http://"));
		byte[] png = s.postImage(before);
		// These are the first four bytes of every PNG file, read big-endian.
		assertEquals(0x89504e47, java.nio.ByteBuffer.wrap(png).getInt());
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(377, picture.getWidth());
		assertEquals(449, picture.getHeight());
		// The finished game's picture shows the final move c5c9: the marked c9 shows the red cannon's own colour.
		Bitmap template = BitmapFactory.decodeStream(a.getAssets().open("template.png"));
		assertEquals(template.getPixel(266, 469), picture.getPixel(108, 44));
		waitFor("share message", () -> "已将棋局分享到微博".equals(toast()));
		assertEquals("棋友五", a.account.screenName);

		// An expired token: the app logs in again and posts.
		s.expireToken(token);
		saveToWeibo(a);
		waitFor("login page again", () -> dialog().findViewById(R.id.weibo) != null
				&& dialog().isShowing());
		String token2 = s.issueWeiboToken("U5", "棋友五");
		redirect(token2);
		waitFor("second post", () -> s.posts().size() == before + 2);
		assertEquals(token2, s.posts().get(before + 1)[0]);
	}
}
