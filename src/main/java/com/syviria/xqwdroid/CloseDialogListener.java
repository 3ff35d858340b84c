package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.view.View;

final class CloseDialogListener implements View.OnClickListener {
    final AlertDialog dialog;

    CloseDialogListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    /**
     * cancel() rather than dismiss(), so the dialog's cancel listener still runs.
     */
    public final void onClick(View view) {
        dialog.cancel();
    }
}
