/*
 * Dialog cancel listener that runs an optional callback when the dialog is cancelled.
 */
package com.syviria.xqwdroid;

import android.content.DialogInterface;

final class CancelCallbackListener implements
        DialogInterface.OnCancelListener {
    final Runnable callback;

    CancelCallbackListener(Runnable callback) {
        this.callback = callback;
    }


    @Override
    public final void onCancel(DialogInterface dialog) {
        // A null callback is allowed, and cancelling then does nothing extra.
        if (callback != null) {
            callback.run();
        }
    }
}
