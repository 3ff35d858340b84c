package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.view.View;

final class CancelDialogListener2 implements View.OnClickListener {
    final AlertDialog dialog;

    CancelDialogListener2(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    /**
     * Cancels rather than dismisses, so the dialog's cancel listener still fires.
     */
    public final void onClick(View view) {
        dialog.cancel();
    }

}
