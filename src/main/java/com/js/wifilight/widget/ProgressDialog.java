/*
 * Builds a title-less loading dialog showing a string resource, and closes such a dialog only when
 * it exists and is showing.
 */
package com.js.wifilight.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.js.wifilight.R;

/**
 * A spinner with a text; the caller shows the dialog it gets.
 */
public class ProgressDialog {

	public static Dialog createLoadingDialog(Context context, int textId) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog is returned unshown; the caller decides when to call show.
		dialog.setContentView(R.layout.dialog_loading);
		((TextView) dialog.findViewById(R.id.tv_loading)).setText(textId);
		return dialog;
	}

	public static void closeDialog(Dialog dialog) {
		// A null or already hidden dialog is ignored, so callers may close without checking first.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
