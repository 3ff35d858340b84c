package com.syviria.xqwdroid;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

final class SelectPasswordModeListener implements View.OnClickListener {
    final RadioButton rbPassword;
    final RadioButton rbWeibo;
    final EditText passwordField;
    final EditText usernameField;

    SelectPasswordModeListener(RadioButton rbPassword, RadioButton rbWeibo,
                               EditText passwordField, EditText usernameField) {
        this.rbPassword = rbPassword;
        this.rbWeibo = rbWeibo;
        this.passwordField = passwordField;
        this.usernameField = usernameField;
    }

    /**
     * Mirror of SelectWeiboModeListener: flips the radio pair back, clears the password text and
     * hint, and shows the username field.
     */
    public final void onClick(View v) {
        rbPassword.setChecked(false);
        rbWeibo.setChecked(true);
        passwordField.setText("");
        passwordField.setHint("");
        // 0 is View.VISIBLE.
        usernameField.setVisibility(0);
    }
}
