/*
 * Shows the static help screen; its title bar is labelled with the settings text and leads back to
 * the previous screen.
 */
package com.js.wifilight.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.js.wifilight.R;

/**
 * Shows the help text; the title bar's left part goes back.
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TextView txtLeft = (TextView) findViewById(R.id.txt_left);
		txtLeft.setText(R.string.txt_settings);
		txtLeft.setOnClickListener(this);
		findViewById(R.id.img_left).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two title-bar views are given this listener, so any click here means back.
		finish();
	}
}
