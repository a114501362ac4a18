package com.js.wifilight.zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Keeps the screen's size for the scanner (CaptureActivity sizes its frame from it).
 */
public class ZXingLibrary {
	public static int screenWidth;
	public static int screenHeight;

	public static void initDisplayOpinion(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
