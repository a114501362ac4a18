/*
 * Lets the user pick a number from 1 to 30 with a NumberPicker. show sets the starting value and
 * an index that is handed back unchanged with the chosen value, so one dialog can serve several
 * fields. Either button dismisses first, then calls the listener.
 */
package com.js.wifilight.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.js.wifilight.R;

/**
 * Picks a number from 1 to 30 (ramp hours, lightning interval days or frequency); OK hands it back
 * with the index the dialog was shown with.
 */
public class SelectNumberDialog extends Dialog implements View.OnClickListener {
	private NumberPicker npNumber;
	private OnClickListener listener;
	/**
	 * Set only by show(int, int); it tells the listener which field the value belongs to.
	 */
	private int timeIndex;

	public interface OnClickListener {
		boolean onSure(int value, int timeIndex);

		boolean onCancel();
	}

	public SelectNumberDialog(Context context, OnClickListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_number);
		npNumber = (NumberPicker) findViewById(R.id.np_number);
		npNumber.setMinValue(1);
		npNumber.setMaxValue(30);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public void show(int value, int timeIndex) {
		this.timeIndex = timeIndex;
		// Set before show, so the picker already holds the value when it appears.
		npNumber.setValue(value);
		show();
	}

	public boolean isShow() {
		return isShowing();
	}

	@Override
	public void onClick(View v) {
		// Dismissing first lets the listener reopen this dialog for another index.
		dismiss();
		if (v.getId() == R.id.btn_ok) {
			listener.onSure(npNumber.getValue(), timeIndex);
		} else {
			listener.onCancel();
		}
	}
}
