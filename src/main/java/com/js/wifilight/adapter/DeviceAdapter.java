/*
 * Feeds a ListView one row per Device, putting each device's name and IP into a row of
 * layout_item_device. The adapter keeps the caller's list reference rather than a copy, so rows
 * follow whatever that list holds when the list view next asks.
 */
package com.js.wifilight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.bean.Device;
import com.js.wifilight.common.ViewHolder;

import java.util.ArrayList;

/**
 * List adapter for the lights found by a search: name (the MAC until renamed) and IP.
 */
public class DeviceAdapter extends BaseAdapter {
	private ArrayList<Device> list;
	private Context context;

	public DeviceAdapter(Context context, ArrayList<Device> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Device device = list.get(position);
		// A recycled row is reused and a new one is inflated only when none is offered; both texts
		// are set every time, so a reused row never keeps another device's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_device, parent, false);
		}
		TextView txt_name = (TextView) ViewHolder.get(convertView, R.id.txt_name);
		TextView txt_ip = (TextView) ViewHolder.get(convertView, R.id.txt_ip);
		txt_name.setText(device.getName());
		txt_ip.setText(device.getIp());
		return convertView;
	}
}
