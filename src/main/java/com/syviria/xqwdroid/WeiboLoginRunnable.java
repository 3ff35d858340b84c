/*
 * Starts a Weibo-based login by showing the progress dialog and launching a WeiboLoginTask that
 * reads this object's account, fields, dialog and listeners. The task dismisses the dialog when it
 * finishes. clickListeners[0] is the handler the task fires after filling the user name and
 * password fields.
 */
package com.syviria.xqwdroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.syviria.xqwdroid.data.Account;

final class WeiboLoginRunnable implements Runnable {
    final ProgressDialog dialog;
    final Context context;
    final Account account;
    final EditText usernameField;
    final EditText passwordField;
    final View.OnClickListener[] clickListeners;

    WeiboLoginRunnable(ProgressDialog progressDialog, Context context,
                       Account account, EditText usernameField,
                       EditText passwordField,
                       View.OnClickListener[] clickListeners) {
        this.dialog = progressDialog;
        this.context = context;
        this.account = account;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.clickListeners = clickListeners;
    }

    public final void run() {
        dialog.show();
        new WeiboLoginTask(this).execute(new Void[0]);
    }
}
