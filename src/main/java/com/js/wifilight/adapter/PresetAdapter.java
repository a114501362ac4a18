/*
 * Shows a list of presets as layout_item_preset rows. The first five positions are built-in
 * presets and show localized names from presetNames, while later positions show each preset's own
 * name. In edit mode every row shows its ll_edit area, and otherwise that area is hidden.
 */
package com.js.wifilight.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.bean.Preset;
import com.js.wifilight.common.ViewHolder;

import java.util.ArrayList;

public class PresetAdapter extends BaseAdapter {
	private ArrayList<Preset> list;
	private Context context;
	private final static String TAG = "WIFI";
	/**
	 * The index is the list position for the first five rows, and its five entries match the
	 * position < 5 check in getView.
	 */
	private int      presetNames[] = {
            R.string.txt_sps,
            R.string.txt_lps,
            R.string.txt_fot,
            R.string.txt_planted,
            R.string.txt_reeftank
    };
	boolean isEditMode = false;

	public PresetAdapter(Context context, ArrayList<Preset> list) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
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
	public void setEditMode(boolean isEdit){
		isEditMode = isEdit;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Preset preset = list.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_preset, parent, false);
		}
		LinearLayout ll = (LinearLayout) ViewHolder.get(convertView, R.id.ll_edit);
		TextView txt_name = (TextView) ViewHolder.get(convertView, R.id.txt_name);
        // For example, position 2 shows the txt_fot text whatever getName returns, while position
        // 5 shows getName().
        if(position < 5){
            txt_name.setText(context.getResources().getText(presetNames[position]));
        }else{
            txt_name.setText(preset.getName());
        }
		Log.i(TAG, "isEditMode=>"+isEditMode);
		// Set both ways on every bind, because a recycled row may still show the other state.
		if(isEditMode == true){
			ll.setVisibility(View.VISIBLE);
		}else{
			ll.setVisibility(View.GONE);
		}

		return convertView;
	}
}
