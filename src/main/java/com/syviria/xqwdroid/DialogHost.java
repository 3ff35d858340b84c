/*
 * Lets a context supply its own Dialog and AlertDialog.Builder. contentParent is always null and
 * is passed as the inflate root, so layouts are inflated without a parent.
 */
package com.syviria.xqwdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;

interface DialogHost {
	public static final ViewGroup contentParent = null;
	
	Dialog getDialog();
	AlertDialog.Builder createBuilder();
}
