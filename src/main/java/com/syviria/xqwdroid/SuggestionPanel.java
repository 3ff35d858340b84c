/*
 * Runs the feedback dialog. The constructor fills the email field from the one-element emails
 * cell. run() loads a captcha image through a CaptchaTask. On send, the email is saved to the cell
 * and the preferences, the email, session id, captcha answer and charset go as request headers,
 * and the text goes as a UTF-8 body in a SuggestionTask that shows a progress dialog.
 */
package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mirezo.util.ByteQueue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * The feedback dialog: email, text and a captcha. Its send button (this listener) keeps the email
 * and runs a SuggestionTask; run() fetches a new captcha.
 */
final class SuggestionPanel implements View.OnClickListener, Runnable {
	final GameActivity activity;
	final String[] emails;
	final AlertDialog dialog;
	final EditText emailField;
	final EditText textField;
	final EditText captchaField;
	final ImageView captchaImage;
	/**
	 * The panel itself is the captcha refresher, so other code can ask for a new captcha through
	 * this field.
	 */
	final Runnable refreshCaptcha = this;
	/**
	 * This stays null until it is set; putParam then leaves out the Suggest-SessionId header.
	 */
	String sessionId;

	SuggestionPanel(GameActivity activity, String[] emails, AlertDialog dialog, View view) {
		this.activity = activity;
		this.emails = emails;
		this.dialog = dialog;
		emailField = (EditText) view.findViewById(R.id.suggest_email);
		textField = (EditText) view.findViewById(R.id.suggest_text);
		captchaField = (EditText) view.findViewById(R.id.suggest_captcha);
		captchaImage = (ImageView) view.findViewById(R.id.suggest_captcha_image);
		emailField.setText(emails[0]);
	}

	final void showMessage(String message) {
		UiUtil.showMessage(activity, message);
	}

	@Override
	public final void run() {
		new CaptchaTask(captchaImage, this, null).execute();
	}

	@Override
	public final void onClick(View v) {
		// The typed email goes back into the shared cell, so later dialogs start with it.
		emails[0] = emailField.getText().toString();
		// commit writes the preference synchronously, before the request starts.
		activity.prefs.edit().putString("email", emails[0]).commit();
		LinkedHashMap params = new LinkedHashMap();
		UiUtil.putParam(params, "Suggest-Email", emails[0]);
		UiUtil.putParam(params, "Suggest-SessionId", sessionId);
		UiUtil.putParam(params, "Suggest-Captcha", captchaField.getText().toString());
		UiUtil.putParam(params, "Suggest-Charset", "UTF-8");
		// The text goes as raw UTF-8 bytes in the body, matching the Suggest-Charset header.
		ByteQueue text = new ByteQueue().append(textField.getText().toString()
				.getBytes(StandardCharsets.UTF_8));
		new SuggestionTask(this, text, params, UiUtil.showProgress(activity)).execute();
	}
}
