/*
 * Background thread that reads the engine's output line by line and posts each line to the
 * activity's handler, so lines are handled in order on that thread. It stops at end of stream or
 * on a read error, then logs that the engine ended. bookPath and enginePath appear only in that
 * log message.
 */
package com.syviria.xqwdroid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;

final class EngineReaderThread extends Thread {
	final GameActivity activity;
	final BufferedReader reader;
	final String bookPath, enginePath;

	EngineReaderThread(GameActivity activity, BufferedReader reader, String bookPath,
			String enginePath) {
		this.activity = activity;
		this.reader = reader;
		this.bookPath = bookPath;
		this.enginePath = enginePath;
	}

	@Override
	public final void run() {
		try {
			String line;
			// readLine blocks until a full line arrives; it returns null once the engine closes
			// its output.
			while ((line = reader.readLine()) != null) {
				activity.handler.post(new EngineLineRunnable(activity, line));
			}
		} catch (IOException e) {
			Log.w("XQWDroid", e.getMessage());
		}
		Log.d("XQWDroid", "Engine " + enginePath + " (book " + bookPath + ") ended");
	}
}
