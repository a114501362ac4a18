/*
 * Shows a list of Effect objects as layout_item_effect rows that display each effect's name. Rows
 * whose name equals the effect settings or effect other strings are drawn as gray, disabled
 * section rows. Every other row is reset to the default look, because the list recycles row views.
 */
package com.js.wifilight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.common.ViewHolder;

import java.util.ArrayList;

public class EffectAdapter extends BaseAdapter {
	private ArrayList<Effect> list;
	private Context context;
	private final static String TAG = "WIFI";

	/**
	 * Keeps the caller's list rather than a copy, so later changes to that list are what the rows
	 * show.
	 */
	public EffectAdapter(Context context, ArrayList<Effect> list) {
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the list directly. When the list is null, getCount returns 0, so no row is ever
		// requested in that case.
		Effect effect = list.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_effect, parent, false);
		}
		LinearLayout ll_content = (LinearLayout) ViewHolder.get(convertView, R.id.ll_content);
		TextView txt_name = (TextView) ViewHolder.get(convertView, R.id.txt_name);
		txt_name.setText(effect.getName());
		// A recycled header view loses its gray, disabled look before an ordinary row uses it.
		ll_content.setBackground(null);
		ll_content.setEnabled(true);
		// Header rows are found by comparing the name with string resources in the current locale.
		// An effect whose name matches one of those strings is drawn as a header too.
		if(effect.getName().equals(context.getResources().getString(R.string.txt_effect_settings)))
		{
			ll_content.setBackgroundColor(context.getResources().getColor(R.color.gray2));
			ll_content.setClickable(false);
			ll_content.setEnabled(false);
		}
		if(effect.getName().equals(context.getResources().getString(R.string.txt_effect_other)))
		{
			ll_content.setBackgroundColor(context.getResources().getColor(R.color.gray2));
			ll_content.setClickable(false);
			ll_content.setEnabled(false);
		}
		return convertView;
	}
}
