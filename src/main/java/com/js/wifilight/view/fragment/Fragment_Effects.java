/*
 * Builds a fixed list of seven effect entries, each named from a string resource, and shows them
 * in a ListView through EffectAdapter. The inflated layout is cached in the fragment, so initData
 * and initViews run only on the first onCreateView, and later calls detach the cached view from
 * its old parent before returning it. Tapping any row except the first and sixth opens
 * EffectActivity with that row's name.
 */
package com.js.wifilight.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.js.wifilight.R;
import com.js.wifilight.adapter.EffectAdapter;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.view.activity.EffectActivity;

import java.util.ArrayList;

public class Fragment_Effects extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
    private View 				layout = null;
    private Context				mContext = null;
    private Activity 			ctx = null;
    
    private ArrayList<Effect> effects = new ArrayList<Effect>();
    private EffectAdapter adapter = null;
    private ListView list;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the cached layout is removed from its old container
		// before the framework attaches it again; adding a view that still has a parent throws
		// IllegalStateException.
		if(layout == null){
			ctx = getActivity();	
			layout = ctx.getLayoutInflater().inflate(R.layout.fragment_effects, null);
			mContext = ctx;
			// initData must run before initViews, because initViews hands the adapter created
			// there to the list.
			initData();
			initViews();

        }else{
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        }
		return layout;
	}

	/**
	 * The order of these entries fixes the row positions that onItemClick switches on: 0 is effect
	 * settings, 5 is other effects and 6 is fan.
	 */
	private void initData() {
		Effect item = new Effect();
        item.setName(getString(R.string.txt_effect_settings));
        effects.add(item);

        item = new Effect();
        item.setName(getString(R.string.txt_acclimation));
        effects.add(item);

        item = new Effect();
        item.setName(getString(R.string.txt_lunnar));
        effects.add(item);

        item = new Effect();
        item.setName(getString(R.string.txt_lighting));
        effects.add(item);

        item = new Effect();
        item.setName(getString(R.string.txt_cloudy));
        effects.add(item);

        item = new Effect();
        item.setName(getString(R.string.txt_effect_other));
        effects.add(item);


        item = new Effect();
        item.setName(getString(R.string.txt_fan));
        effects.add(item);


        // The null check keeps a single adapter, bound to this same effects list.
        if (adapter == null){
            adapter = new EffectAdapter(mContext, effects);
        }
	}

	private void initViews() {
		list = (ListView) layout.findViewById(R.id.list);
		list.setAdapter(adapter);
        list.setOnItemClickListener(this);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
        // Taps at positions 0 and 5 reach an empty case and start nothing.
        switch (position){
            case 0:
            case 5:

                break;
            default:
                Effect item = effects.get(position);
                Intent i = new Intent(ctx,EffectActivity.class);
                // The extra carries the localized display name, so its value depends on the
                // current language; tapping row 1 sends the txt_acclimation string.
                i.putExtra("type",item.getName());
                ctx.startActivity(i);
                break;
        }

    }

	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
        default:
            break;
        }
	}



}
