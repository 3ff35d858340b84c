/*
 * Opens the rank list from the menu and checks that the rows come from the test server, then
 * checks the failure path when the server cannot be reached. Rows are read through the list
 * adapter, and each row's number, name and score are taken from its text views. The failure is
 * forced by pointing the HTTP proxy port at 1 and is restored afterwards.
 */
package com.syviria.xqwdroid;

import static com.syviria.xqwdroid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RankListTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rankListShowsServerPlayersAndUnreachableServerIsReported() {
		server().addUser("ranklister", "secret1");
		GameActivity a = PlayTest.start(3);
		a.onOptionsItemSelected(new RoboMenuItem(0x7f080053));
		waitFor("rank list", () -> alert() != null && "排行榜".equals(String.valueOf(shadowOf(alert()).getTitle())));
		ListAdapter rows = ((ListView) alert().findViewById(R.id.rank_list)).getAdapter();
		boolean found = false;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			// Rows are numbered consecutively from 1, and a newly added user appears with the
			// starting rating of 1500.
			assertEquals(String.valueOf(i + 1), text(row, R.id.rank_no));
			found |= text(row, R.id.rank_name).equals("ranklister") && text(row, R.id.rank_score).equals("1500");
		}
		assertTrue(found);
		click(alert(), AlertDialog.BUTTON_POSITIVE);

		String port = System.getProperty("http.proxyPort");
		// A proxy on port 1 makes the request fail; the finally block restores the old port so
		// that later tests still reach the server.
		System.setProperty("http.proxyPort", "1");
		try {
			a.onOptionsItemSelected(new RoboMenuItem(0x7f080053));
			waitFor("failure toast", () -> "无法访问用户中心，请稍后再试".equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
