/*
 * Lets the user pick a 12-hour time with three NumberPickers for hour, minute and AM/PM. show
 * converts a 24-hour hour into these pickers and stores an extra value. OK hands back the picker
 * indexes and the extra, so the caller converts back to 24 hours with hour + 12 * isPm.
 */
package com.js.wifilight.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.js.wifilight.R;

/**
 * Picks a 12-hour time. show takes a 24-hour hour (12 and up is PM); OK hands back the hour
 * 0..11 (0 shown as 12), the minute, isPm (1 = PM) and the extra value given to show.
 */
public class SelectTimeDialog extends Dialog implements View.OnClickListener {
	private NumberPicker npHour;
	private NumberPicker npMinute;
	private NumberPicker npAmPm;
	private OnClickListener listener;
	/**
	 * Set by show and returned untouched to onSure, so the caller knows which time was edited.
	 */
	private int extra;

	public interface OnClickListener {
		boolean onSure(int hour, int minute, int isPm, int extra);

		boolean onCancel();
	}

	public SelectTimeDialog(Context context, OnClickListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_time);
		String[] hours = new String[12];
		for (int i = 0; i < 12; i++) {
			// Index 0 is labelled 12, so index i stands for hour i of the half day: noon and
			// midnight are index 0.
			hours[i] = String.valueOf(i == 0 ? 12 : i);
		}
		String[] minutes = new String[60];
		for (int i = 0; i < 60; i++) {
			// Minutes are shown with two digits, so 5 reads as 05; the picker value stays the
			// plain number.
			minutes[i] = String.format("%02d", i);
		}
		npHour = (NumberPicker) findViewById(R.id.np_hour);
		npHour.setMinValue(0);
		npHour.setMaxValue(11);
		npHour.setDisplayedValues(hours);
		npMinute = (NumberPicker) findViewById(R.id.np_minute);
		npMinute.setMinValue(0);
		npMinute.setMaxValue(59);
		npMinute.setDisplayedValues(minutes);
		npAmPm = (NumberPicker) findViewById(R.id.np_ampm);
		npAmPm.setMinValue(0);
		npAmPm.setMaxValue(1);
		npAmPm.setDisplayedValues(new String[] { context.getString(R.string.txt_am), context.getString(R.string.txt_pm) });
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public void show(int hour, int minute, int extra) {
		this.extra = extra;
		// For example, hour 13 gives index 1 (shown as 1) with PM, hour 0 gives index 0 (shown as
		// 12) with AM, and hour 12 gives index 0 with PM.
		npHour.setValue(hour % 12);
		npMinute.setValue(minute);
		npAmPm.setValue(hour >= 12 ? 1 : 0);
		show();
	}

	public boolean isShow() {
		return isShowing();
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.btn_ok) {
			// The hour returned is the index 0..11, not the label; 12 PM comes back as 0 with isPm
			// 1, which gives 0 + 12 = 12.
			listener.onSure(npHour.getValue(), npMinute.getValue(), npAmPm.getValue(), extra);
		} else {
			listener.onCancel();
		}
	}
}
