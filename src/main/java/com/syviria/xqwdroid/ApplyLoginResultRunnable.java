/*
 * Passed to the Weibo register dialog; when run, it copies the account's user name and cookie into
 * the form fields and fires the owner's first click listener, just as WeiboLoginTask's login
 * branch does.
 */
package com.syviria.xqwdroid;

final class ApplyLoginResultRunnable implements Runnable {
    final WeiboLoginTask task;

    ApplyLoginResultRunnable(WeiboLoginTask weiboLoginTask) {
        this.task = weiboLoginTask;
    }

    public final void run() {
        task.owner.usernameField.setText(task.owner.account.userName);
        task.owner.passwordField.setText(task.owner.account.cookie);
        task.owner.clickListeners[0].onClick(null);
    }
}
