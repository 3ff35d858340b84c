/*
 * Opens the program's web page in whichever app handles ACTION_VIEW for http links, whatever view
 * was clicked.
 */
package com.syviria.xqwdroid;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class AboutClickListener implements View.OnClickListener {
	final GameActivity activity;

	AboutClickListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.chess-site.example/xqwizard/")));
	}
}
