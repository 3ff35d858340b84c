package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * The login dialog's register button: fetches a captcha, then shows the registration dialog.
 * run() fetches a new captcha (RegisterClickListener runs it when the captcha expired).
 */
final class RegisterButtonListener implements View.OnClickListener, Runnable {
	final GameActivity activity;
	private View view;
	private AlertDialog dialog;

	RegisterButtonListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		view = LayoutInflater.from(activity).inflate(R.layout.register_dialog,
				DialogHost.contentParent);
		dialog = null;
		run();
	}

	@Override
	public final void run() {
		new CaptchaTask((ImageView) view.findViewById(R.id.register_captcha_image), null, this)
				.execute();
	}

	/**
	 * The captcha image is in place: the register button sends with its session id.
	 */
	final void setSession(String sessionId) {
		if (dialog == null) {
			dialog = activity.createBuilder().setTitle("注册").setView(view)
					.setPositiveButton("注册", null).setNegativeButton("取消", null).show();
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
					new CancelButtonListener(dialog));
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new RegisterClickListener(activity,
						(EditText) view.findViewById(R.id.register_username),
						(EditText) view.findViewById(R.id.register_password),
						(EditText) view.findViewById(R.id.register_email),
						(EditText) view.findViewById(R.id.register_captcha),
						(EditText) view.findViewById(R.id.register_repeat),
						sessionId, dialog, this));
	}
}
