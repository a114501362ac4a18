/*
 * Feeds a ListView one row per SSID string from the caller's list, which is kept by reference and
 * shown in a row of layout_item_wifi.
 */
package com.js.wifilight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.common.ViewHolder;

import java.util.ArrayList;

/**
 * List adapter for the SSIDs of a Wi-Fi scan.
 */
public class WifiAdapter extends BaseAdapter {
	private ArrayList<String> list;
	private Context context;

	public WifiAdapter(Context context, ArrayList<String> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		if (list != null)
			return list.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (list != null)
			return list.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a click handler gets the same index into the list either
		// way.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and its text always reset, so it never shows a stale SSID.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_wifi, parent, false);
		}
		TextView txt_name = (TextView) ViewHolder.get(convertView, R.id.txt_name);
		txt_name.setText(list.get(position));
		return convertView;
	}
}
