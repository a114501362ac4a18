/*
 * Applies the stored language in two places. The lifecycle callbacks reapply it to each activity
 * as it is created, and attachBaseContext wraps a context in a configuration that carries it. Both
 * read the choice through I18NUtils, so a language stored there reaches every screen created
 * afterwards.
 */
package com.js.wifilight.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Keeps every screen in the stored language (see I18NUtils).
 */
public class MultiLanguageUtils {

	public static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// The one-argument setLocale rereads the stored choice and writes it back before
			// updating this activity's resources.
			I18NUtils.setLocale(activity);
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};

	/** A context whose configuration carries the stored language. */
	public static Context attachBaseContext(Context context) {
		// A copy is changed, so the configuration the given context already holds stays as it was;
		// only the returned context sees the language.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(I18NUtils.getLocale(I18NUtils.getLanguageType(context)));
		return context.createConfigurationContext(config);
	}
}
