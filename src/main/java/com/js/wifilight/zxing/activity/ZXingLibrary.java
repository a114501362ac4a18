package com.js.wifilight.zxing.activity;

import android.content.Context;

/**
 * The scanner's set-up at the application's start. CaptureActivity decodes whole preview frames
 * and draws no viewfinder, so no display measures need keeping here.
 */
public class ZXingLibrary {

	public static void initDisplayOpinion(Context context) {
	}
}
