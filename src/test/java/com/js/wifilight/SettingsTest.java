/*
 * Walks the Settings tab against a light process started with a version option. It covers the
 * clock, the firmware version, the current Wi-Fi network and its stored password, and the time
 * dialog. It also covers help and a language switch that restarts the main screen in Chinese. The
 * helpers find text anywhere in a view tree and build the activity main started last. tearDown
 * puts the locale and the default time zone back because the test changes both.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.js.wifilight.bean.WIFIAp;
import com.js.wifilight.common.I18NUtils;
import com.js.wifilight.view.activity.HelpActivity;
import com.js.wifilight.view.activity.LanguagesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Job 9: the Settings tab against the light stand-in: clock and time dialog, current network and
 * its stored password, firmware version, help, language (the app restarts in Chinese).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private LightStubProcess light;
	/**
	 * The zone in force before the test, which tearDown restores.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		if (light != null) {
			light.stop();
		}
		System.clearProperty("wifilight.ap.ip");
		I18NUtils.setLocale(RuntimeEnvironment.getApplication(), I18NUtils.ENGLISH);
		TimeZone.setDefault(zone);
	}

	/** Whether a TextView under view shows text. */
	static boolean shows(View view, String text) {
		// Depth-first: a TextView matches on its exact text, and a ViewGroup matches if any
		// descendant does.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The activity main started last, built and shown. */
	static <T extends Activity> T next(Activity main, Class<T> type) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void settings() throws Exception {
		// a zone where it is now 15:xx, so that the clock shows the 12-hour hour
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - System.currentTimeMillis() / 3600000 % 24)));
		// The -D option reaches the light's JVM and comes back as the version shown on the tab.
		light = new LightStubProcess("127.0.2.7", "AABBCCDD0207", "-Dlight.version=2.4.1");
		System.setProperty("wifilight.ap.ip", "127.0.2.7");
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		Activity main = StartApp.launch(app);
		assertNotNull(ConnectionTest.awaitConnected(app, 10, 30000));
		main.findViewById(R.id.rl_settings).performClick();
		StartApp.idle(100);

		// Formatted after the zone change, so it uses the new zone's date. The hour may read 03 or
		// 04 PM in case 16:00 passes before the check.
		String today = new SimpleDateFormat("MM dd, yyyy, ").format(new Date());
		assertTrue(StartApp.text(main, R.id.txt_now), StartApp.text(main, R.id.txt_now).matches(today + "0[34]:\\d\\dPM"));
		assertEquals("V 2.4.1", StartApp.text(main, R.id.txt_current_version));

		// the host: the phone joins the network "ReefNet-settings", stored with its password
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("ReefNet-settings");
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setMacAddress("02:00:00:00:02:07");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		WIFIAp ap = new WIFIAp();
		ap.setName("ReefNet-settings");
		ap.setMac("AA:BB:CC:00:02:07");
		ap.setPassword("old-secret");
		app.getDBAction().insertWIFIAp(ap);
		// The broadcast makes the tab reread the connection info set on the Wi-Fi shadow.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		StartApp.idle(100);
		assertEquals("ReefNet-settings", StartApp.text(main, R.id.txt_current_network));

		main.findViewById(R.id.ll_networks).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_content)).setText("new-secret");
		d.findViewById(R.id.btn_ok).performClick();
		// OK on the networks dialog overwrites the stored password of the current network.
		assertEquals("new-secret", app.getDBAction().queryWIFIAp("ReefNet-settings").getPassword());

		main.findViewById(R.id.ll_datetime).performClick();
		d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.np_hour)).setValue(0);
		((NumberPicker) d.findViewById(R.id.np_minute)).setValue(5);
		((NumberPicker) d.findViewById(R.id.np_ampm)).setValue(0);
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals(today + "12:05AM", StartApp.text(main, R.id.txt_now));

		main.findViewById(R.id.ll_help).performClick();
		HelpActivity help = next(main, HelpActivity.class);
		assertTrue(shows(help.getWindow().getDecorView(), app.getString(R.string.txt_help_content)));

		assertEquals("English", StartApp.text(main, R.id.txt_current_language));
		main.findViewById(R.id.ll_languages).performClick();
		LanguagesActivity languages = next(main, LanguagesActivity.class);
		languages.findViewById(R.id.rb_chinese).performClick();
		// Picking Chinese stores the language at once, finishes the languages screen and restarts
		// main with CLEAR_TASK. The new main is built from that intent so its Chinese labels can
		// be read.
		assertEquals(I18NUtils.SIMPLIFIED_CHINESE, I18NUtils.getLanguageType(app));
		assertTrue(languages.isFinishing());
		Intent restart = shadowOf(languages).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Activity again = Robolectric.buildActivity(main.getClass(), restart).setup().get();
		assertEquals("仪表盘", StartApp.text(again, R.id.txt_dashboard));
		assertEquals("设置", StartApp.text(again, R.id.txt_settings));
		assertEquals("简体中文", StartApp.text(again, R.id.txt_current_language));
	}
}
