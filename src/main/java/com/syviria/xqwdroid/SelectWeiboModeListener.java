package com.syviria.xqwdroid;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.syviria.xqwdroid.data.Account;

final class SelectWeiboModeListener implements View.OnClickListener {
    final RadioButton rbPassword;
    final RadioButton rbWeibo;
    final EditText passwordField;
    final Account account;
    final Context context;
    final EditText usernameField;

    SelectWeiboModeListener(RadioButton rbPassword, RadioButton rbWeibo,
                            EditText passwordField, Account account,
                            Context context, EditText usernameField) {
        this.rbPassword = rbPassword;
        this.rbWeibo = rbWeibo;
        this.passwordField = passwordField;
        this.account = account;
        this.context = context;
        this.usernameField = usernameField;
    }

    /**
     * The two radio buttons are set explicitly here so exactly one stays checked.
     */
    public final void onClick(View arg1) {
        rbPassword.setChecked(true);
        rbWeibo.setChecked(false);
        // The password field takes the account's screen name while the username field is hidden.
        passwordField.setText(account.screenName);
        passwordField.setHint(context.getText(2131034122));
        // 4 is View.INVISIBLE: hidden but still holding its layout space.
        usernameField.setVisibility(4);
    }
}
