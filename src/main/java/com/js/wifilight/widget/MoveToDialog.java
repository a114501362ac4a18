/*
 * Shows the names of the given groups in a plain list with a Cancel button and reports the tapped
 * position or the cancel to the listener. The dialog does not close itself; the listener decides
 * when to dismiss it.
 */
package com.js.wifilight.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.js.wifilight.R;
import com.js.wifilight.bean.Device;

import java.util.ArrayList;

/**
 * Lists the groups a device can be moved to; the caller dismisses it from its listener.
 */
public class MoveToDialog extends Dialog {
	/**
	 * Both click paths call this listener; the boolean results are ignored.
	 */
	private OnClickListener listener;

	public interface OnClickListener {
		boolean onClick(int position);

		boolean onCancel();
	}

	public MoveToDialog(Context context, ArrayList<Device> groups, OnClickListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_move_to);
		ArrayList<String> names = new ArrayList<String>();
		// Names are added in the order of groups, so the position handed to onClick indexes the
		// caller's groups list directly.
		for (Device group : groups) {
			names.add(group.getName());
		}
		ListView lvGroups = (ListView) findViewById(R.id.lv_groups);
		lvGroups.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is still showing here; dismissing it is left to the listener.
				MoveToDialog.this.listener.onClick(position);
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with an item tap, Cancel does not dismiss; the listener must.
				MoveToDialog.this.listener.onCancel();
			}
		});
	}

	public boolean isShow() {
		return isShowing();
	}
}
