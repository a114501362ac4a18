package com.js.wifilight.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.js.wifilight.Constants;

import java.util.Locale;

/**
 * The app's language: 0 English, 1 Simplified Chinese, stored under Constants.I18N.
 */
public class I18NUtils {
	public static final int ENGLISH = 0;
	public static final int SIMPLIFIED_CHINESE = 1;

	public static int getLanguageType(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Constants.I18N, Context.MODE_PRIVATE);
		// Nothing chosen yet: follow the phone's language.
		int system = Locale.getDefault().getLanguage().equals("zh") ? SIMPLIFIED_CHINESE : ENGLISH;
		return sp.getInt(Constants.LOCALE_LANGUAGE, system);
	}

	public static Locale getLocale(int type) {
		return type == SIMPLIFIED_CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
	}

	/** Applies the stored language to the context's resources. */
	public static void setLocale(Context context) {
		setLocale(context, getLanguageType(context));
	}

	/** Stores the language and applies it to the context's resources. */
	public static void setLocale(Context context, int type) {
		context.getSharedPreferences(Constants.I18N, Context.MODE_PRIVATE).edit()
				.putInt(Constants.LOCALE_LANGUAGE, type).commit();
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.setLocale(getLocale(type));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/** Starts the main screen anew, so that every screen is made in the current language. */
	public static void toRestartMainActvity(Activity activity) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
