/*
 * Switches the login form to password mode. It checks the password radio button, clears the
 * password field and its hint, and makes the user name field visible again.
 */
package com.syviria.xqwdroid;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

final class SelectPasswordModeListener implements View.OnClickListener {
    final RadioButton rbWeibo;
    final RadioButton rbPassword;
    final EditText passwordField;
    final EditText usernameField;

    SelectPasswordModeListener(RadioButton rbWeibo, RadioButton rbPassword,
                               EditText passwordField, EditText usernameField) {
        this.rbWeibo = rbWeibo;
        this.rbPassword = rbPassword;
        this.passwordField = passwordField;
        this.usernameField = usernameField;
    }

    public final void onClick(View v) {
        // Both buttons are set explicitly, and LoginClickListener reads only rbPassword to choose
        // the mode.
        rbWeibo.setChecked(false);
        rbPassword.setChecked(true);
        passwordField.setText("");
        passwordField.setHint("");
        usernameField.setVisibility(View.VISIBLE);
    }
}
