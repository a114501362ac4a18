/*
 * Offers English or Simplified Chinese as two radio buttons. A tap stores the choice app-wide and
 * restarts the task so every screen is rebuilt in that language; the title bar just closes the
 * screen.
 */
package com.js.wifilight.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.common.I18NUtils;

/**
 * English or Simplified Chinese; a tap stores the choice and restarts the app in it.
 */
public class LanguagesActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_languages);
		TextView txtLeft = (TextView) findViewById(R.id.txt_left);
		txtLeft.setText(R.string.txt_settings);
		txtLeft.setOnClickListener(this);
		findViewById(R.id.img_left).setOnClickListener(this);
		RadioButton rbEnglish = (RadioButton) findViewById(R.id.rb_english);
		RadioButton rbChinese = (RadioButton) findViewById(R.id.rb_chinese);
		// getLanguageType falls back to the phone's language when nothing is stored, so a phone
		// set to Chinese shows the Chinese button checked on first use.
		if (I18NUtils.getLanguageType(this) == I18NUtils.SIMPLIFIED_CHINESE) {
			rbChinese.setChecked(true);
		} else {
			rbEnglish.setChecked(true);
		}
		rbEnglish.setOnClickListener(this);
		rbChinese.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
		case R.id.txt_left:
			finish();
			break;
		case R.id.rb_english:
			// The application context's resources are updated, not just this activity's, before
			// the restart clears the task and relaunches the main screen.
			I18NUtils.setLocale(getApplicationContext(), I18NUtils.ENGLISH);
			I18NUtils.toRestartMainActvity(this);
			break;
		case R.id.rb_chinese:
			I18NUtils.setLocale(getApplicationContext(), I18NUtils.SIMPLIFIED_CHINESE);
			I18NUtils.toRestartMainActvity(this);
			break;
		}
	}
}
