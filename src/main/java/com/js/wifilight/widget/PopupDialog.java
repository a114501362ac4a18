/*
 * Shows any layout the caller names and routes that layout's save and cancel buttons to the
 * listener, closing the dialog first.
 */
package com.js.wifilight.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.js.wifilight.R;

/**
 * Shows the given layout; its btn_save and btn_cancel close the dialog and call the listener.
 */
public class PopupDialog extends Dialog implements View.OnClickListener {
	private OnClickListener listener;

	public interface OnClickListener {
		boolean onSave();

		boolean onCancel();
	}

	public PopupDialog(Context context, int layoutId, OnClickListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must contain views with ids btn_save and btn_cancel; without them
		// findViewById returns null and the next lines throw.
		setContentView(layoutId);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public boolean isShow() {
		return isShowing();
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the listener runs, so the listener may show it again or
		// open another dialog.
		dismiss();
		if (v.getId() == R.id.btn_save) {
			listener.onSave();
		} else {
			listener.onCancel();
		}
	}
}
