/*
 * Switches the login form to Weibo mode, the counterpart of SelectPasswordModeListener. It checks
 * the Weibo radio button, shows the account's screen name in the password field with a Weibo hint,
 * and hides the user name field.
 */
package com.syviria.xqwdroid;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.syviria.xqwdroid.data.Account;

final class SelectWeiboModeListener implements View.OnClickListener {
    final RadioButton rbWeibo;
    final RadioButton rbPassword;
    final EditText passwordField;
    final Account account;
    final Context context;
    final EditText usernameField;

    SelectWeiboModeListener(RadioButton rbWeibo, RadioButton rbPassword,
                            EditText passwordField, Account account,
                            Context context, EditText usernameField) {
        this.rbWeibo = rbWeibo;
        this.rbPassword = rbPassword;
        this.passwordField = passwordField;
        this.account = account;
        this.context = context;
        this.usernameField = usernameField;
    }

    public final void onClick(View v) {
        rbWeibo.setChecked(true);
        rbPassword.setChecked(false);
        // The password field is reused for display here; LoginClickListener adds the password to
        // the request only when rbPassword is checked, so this text is not sent.
        passwordField.setText(account.screenName);
        passwordField.setHint(context.getText(R.string.weibo_hint));
        // Hidden but still holding its layout space.
        usernameField.setVisibility(View.INVISIBLE);
    }
}
