/*
 * Click handler that cancels the given dialog, so any cancel listener set on that dialog also
 * runs.
 */
package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.view.View;

final class CancelButtonListener implements View.OnClickListener {
    final AlertDialog dialog;

    CancelButtonListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
