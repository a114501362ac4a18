package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.js.wifilight.adapter.EffectAdapter;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.view.activity.EffectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Job 6: the Effects tab opens EffectActivity for acclimation, lunar, lightning, cloudy and the fan
 * with the light's values; edits, enabling (preview, then on), disabling and leaving reach the
 * light stand-in. Then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
	private LightStubProcess light;
	private WifiLightApplication app;
	private Activity main;
	private ActivityController<EffectActivity> screen;

	@After
	public void tearDown() {
		if (light != null) {
			light.stop();
		}
		System.clearProperty("wifilight.ap.ip");
	}

	/** The light on address (null: none), the app started (connected when there is a light), the Effects tab. */
	private void start(String address) throws Exception {
		System.setProperty("wifilight.ap.ip", address == null ? "127.0.2.9" : address);
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		if (address != null) {
			light = new LightStubProcess(address, "AABBCCDD0201");
		} else {
			// no stored light of that name: no STA attempt after the AP one fails
			Utils.saveLastDevice(app, "AABBCCDD02FF");
		}
		main = StartApp.launch(app);
		if (address != null) {
			assertNotNull(ConnectionTest.awaitConnected(app, 10, 30000));
		}
		main.findViewById(R.id.rl_effects).performClick();
		StartApp.idle(100);
	}

	/** Taps the effect row; the screen it opens. */
	private EffectActivity open(int row) {
		ListView list = (ListView) main.findViewById(R.id.list);
		list.performItemClick(null, row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(EffectActivity.class, intent).setup();
		return screen.get();
	}

	/** Back from the effect screen: the title's left arrow, then the host ends the activity. */
	private void leave(EffectActivity a) {
		a.findViewById(R.id.img_left).performClick();
		assertTrue(a.isFinishing());
		screen.pause().stop().destroy();
	}

	/** The time dialog of a time label: hour 0..11 (0 is 12), minute, PM or AM, OK. */
	private static void pickTime(Activity a, int labelId, int hour, int minute, boolean pm) {
		a.findViewById(labelId).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.np_hour)).setValue(hour);
		((NumberPicker) d.findViewById(R.id.np_minute)).setValue(minute);
		((NumberPicker) d.findViewById(R.id.np_ampm)).setValue(pm ? 1 : 0);
		d.findViewById(R.id.btn_ok).performClick();
	}

	/** The number dialog of a label: value, OK. */
	private static void pickNumber(Activity a, int labelId, int value) {
		a.findViewById(labelId).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.np_number)).setValue(value);
		d.findViewById(R.id.btn_ok).performClick();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void slide(Activity a, int id, int progress) {
		((SeekBar) a.findViewById(id)).setProgress(progress);
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private int count(String text) {
		int n = 0;
		for (String line : light.output().split("\n")) {
			if (line.contains(text)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Runs the main looper, stepMs of fake time a round (0: only what is due), until the light
	 * printed text times times. Sends made by a click are awaited with 0, since a send made by the
	 * looper meanwhile could take the place of the click's (Sender keeps one message a connection).
	 */
	private void until(String text, int times, long stepMs) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (count(text) < times) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the light did not print \"" + text + "\" " + times + " times: " + light.output());
			}
			StartApp.idle(stepMs);
			Thread.sleep(20);
		}
	}

	@Test
	public void acclimation() throws Exception {
		start("127.0.2.1");
		EffectActivity a = open(1);
		assertEquals("08:00 AM", StartApp.text(a, R.id.txt_current_starttime));
		assertEquals("09:00 PM", StartApp.text(a, R.id.txt_current_endtime));
		assertEquals("2 hour(s)", StartApp.text(a, R.id.txt_current_ramp));
		assertEquals("80%", StartApp.text(a, R.id.txt_ramp_intensity_uv_percent));
		assertFalse(checked(a, R.id.chk_enable));

		pickTime(a, R.id.txt_current_starttime, 0, 30, false);
		pickTime(a, R.id.txt_current_endtime, 0, 15, true);
		assertEquals("12:15 PM", StartApp.text(a, R.id.txt_current_endtime));
		light.waitFor("recv [LS,4,{30,735,2,80,80,80,80,80,80}]", 5000);
		pickNumber(a, R.id.txt_current_ramp, 3);
		assertEquals("3 hour(s)", StartApp.text(a, R.id.txt_current_ramp));
		slide(a, R.id.sk_ramp_intensity_uv, 60);
		assertEquals("60%", StartApp.text(a, R.id.txt_ramp_intensity_uv_percent));

		click(a, R.id.chk_enable);
		light.waitFor("recv [LS,4,{30,735,3,60,80,80,80,80,80}]", 5000);
		assertEquals(4, Utils.readScheduleMode(app));
		click(a, R.id.chk_enable);
		assertEquals(5, Utils.readScheduleMode(app));
		leave(a);
		light.waitFor("recv [LS,5,", 5000);
		Effect stored = app.getProfile().getACLMEfect();
		assertEquals(1, stored.getAction());
		assertEquals(3, stored.getRamp());
		assertEquals(60, stored.getUV());
	}

	@Test
	public void lunar() throws Exception {
		start("127.0.2.2");
		EffectActivity a = open(2);
		assertEquals("08:00 PM", StartApp.text(a, R.id.txt_current_starttime));
		assertEquals("06:00 AM", StartApp.text(a, R.id.txt_current_endtime));
		assertEquals("5%", StartApp.text(a, R.id.txt_lunnar_intensity_percent));
		slide(a, R.id.sk_lunnar_intensity, 30);
		// unchecked during the preview, checked again: a new preview
		click(a, R.id.chk_enable);
		until("recv [LP,0,", 1, 100);
		click(a, R.id.chk_enable);

		click(a, R.id.chk_enable);
		until("recv [LE,0,2,1200,360,30]", 1, 100);
		assertTrue(count("recv [LP,0,{0,0,30,0,0,0,0}]") >= 10);
		assertTrue(checked(a, R.id.chk_enable));
		int offs = count("recv [LE,0,1]");
		click(a, R.id.chk_enable);
		leave(a);
		until("recv [LE,0,1]", offs + 1, 0);
		Effect stored = app.getProfile().getEffect(0);
		assertEquals(1, stored.getAction());
		assertEquals(30, stored.getIntensity());
		// left during a preview: the heartbeat goes on (after the one the ended preview sends)
		a = open(2);
		click(a, R.id.chk_enable);
		leave(a);
		until("recv [HB]", count("recv [HB]") + 2, 1000);
	}

	@Test
	public void lightning() throws Exception {
		start("127.0.2.3");
		EffectActivity a = open(3);
		assertEquals("02:00 PM", StartApp.text(a, R.id.txt_current_starttime));
		assertEquals("03:00 PM", StartApp.text(a, R.id.txt_current_endtime));
		assertEquals("20 day(s)", StartApp.text(a, R.id.tv_lighting_interval));
		assertEquals("3 time(s)", StartApp.text(a, R.id.tv_lighting_frequency));
		assertEquals("90%", StartApp.text(a, R.id.txt_lighting_intensity_percent));
		pickNumber(a, R.id.tv_lighting_interval, 5);
		pickNumber(a, R.id.tv_lighting_frequency, 2);
		assertEquals("2 time(s)", StartApp.text(a, R.id.tv_lighting_frequency));
		slide(a, R.id.sk_lighting_intensity, 70);

		click(a, R.id.chk_enable);
		// two flashes at the intensity, then on with the two flash times of 14:00..15:00
		until("recv [LE,1,2,840,900,5,2,70,870,900]", 1, 100);
		assertEquals(2, count("recv [LP,1,{0,70,70,70,70,70,70}]"));
		leave(a);
		until("recv [LE,1,2,840,900,5,2,70,870,900]", 2, 0);
	}

	@Test
	public void cloudy() throws Exception {
		start("127.0.2.4");
		EffectActivity a = open(4);
		assertEquals("10:00 AM", StartApp.text(a, R.id.txt_current_starttime));
		assertEquals("04:00 PM", StartApp.text(a, R.id.txt_current_endtime));
		assertEquals("40%", StartApp.text(a, R.id.txt_cloudy_intensity_percent));
		assertEquals("2s", StartApp.text(a, R.id.txt_cloudy_speed_percent));
		slide(a, R.id.sk_cloudy_speed, 10);
		assertEquals("3s", StartApp.text(a, R.id.txt_cloudy_speed_percent));
		slide(a, R.id.sk_cloudy_intensity, 60);

		click(a, R.id.chk_enable);
		// blue fades into white and back, then on
		until("recv [LE,2,2,600,960,60,10]", 1, 100);
		assertTrue(light.output().contains("recv [LP,0,{0,60,0,60,0,0,0}]"));
		assertTrue(light.output().contains("recv [LP,0,{0,0,60,0,0,0,0}]"));
		leave(a);
		until("recv [LE,2,2,600,960,60,10]", 2, 0);
		assertEquals(2, app.getProfile().getEffect(2).getAction());
	}

	@Test
	public void fan() throws Exception {
		start("127.0.2.5");
		int asked = count("recv [TP]");
		EffectActivity a = open(6);
		assertEquals("25C", StartApp.text(a, R.id.txt_fan_temp_c));
		assertEquals("77F", StartApp.text(a, R.id.txt_fan_temp_f));
		assertEquals("50%", StartApp.text(a, R.id.txt_fan_speed_percent));
		assertTrue(checked(a, R.id.chk_enable_fan_manual));
		// the temperature is asked at once and then every 5 s
		until("recv [TP]", asked + 3, 500);

		slide(a, R.id.sk_fan_speed, 70);
		light.waitFor("recv [LE,5,2,0,1439,70]", 5000);
		click(a, R.id.chk_enable_fan_auto);
		assertFalse(checked(a, R.id.chk_enable_fan_manual));
		until("recv [LE,5,2,0,1439,70]", 2, 0);
		Thread.sleep(200);
		int off = count("recv [LE,5,1]");
		click(a, R.id.chk_enable_fan_auto);
		until("recv [LE,5,1]", off + 1, 0);
		leave(a);
		until("recv [LE,5,1]", off + 2, 0);
		assertEquals(1, app.getProfile().getEffect(5).getAction());
		// a stored auto fan shows and stays auto
		app.getProfile().getEffect(5).setAction(0);
		a = open(6);
		assertTrue(checked(a, R.id.chk_enable_fan_auto));
		leave(a);
		assertEquals(0, app.getProfile().getEffect(5).getAction());
	}

	/** Ramp against the span (end after start, and through midnight); enabling with equal times. */
	@Test
	public void rampMustFitTheSpanAndEnablingNeedsTwoTimes() throws Exception {
		start("127.0.2.6");
		EffectActivity a = open(1);
		// 08:00..21:00: 13 whole hours hold two ramps of 6 but not of 7
		pickNumber(a, R.id.txt_current_ramp, 7);
		assertEquals(a.getString(R.string.txt_ramp_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals("2 hour(s)", StartApp.text(a, R.id.txt_current_ramp));
		// 22:00..06:00: 8 hours through midnight
		pickTime(a, R.id.txt_current_starttime, 10, 0, true);
		pickTime(a, R.id.txt_current_endtime, 6, 0, false);
		ShadowToast.reset();
		pickNumber(a, R.id.txt_current_ramp, 5);
		assertEquals(a.getString(R.string.txt_ramp_invalid), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		pickNumber(a, R.id.txt_current_ramp, 4);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("4 hour(s)", StartApp.text(a, R.id.txt_current_ramp));
		leave(a);
		assertEquals(4, app.getProfile().getACLMEfect().getRamp());

		a = open(2);
		pickTime(a, R.id.txt_current_endtime, 8, 0, true);
		click(a, R.id.chk_enable);
		StartApp.idle(3000);
		assertFalse(checked(a, R.id.chk_enable));
		assertEquals(a.getString(R.string.txt_settime_first), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("recv [LP,"));
		leave(a);
	}

	/** Without a light enabling is off and the times shown are the phone's clock read as 24 hours. */
	@Test
	public void withoutLightTheClockTimeShows() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// a zone where it is now 15:xx
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (15 - utcHour + 24) % 24));
		try {
			start(null);
			EffectActivity a = open(2);
			assertEquals(a.getString(R.string.txt_not_connected), ShadowToast.getTextOfLatestToast());
			assertFalse(a.findViewById(R.id.chk_enable).isEnabled());
			String shown = StartApp.text(a, R.id.txt_current_starttime);
			assertTrue(shown, shown.startsWith("03:") && shown.endsWith("PM"));
			click(a, R.id.txt_current_starttime);
			assertEquals(1, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_ampm)).getValue());
			leave(a);

			a = open(6);
			shown = StartApp.text(a, R.id.txt_fan_current_starttime);
			assertTrue(shown, shown.startsWith("03:") && shown.endsWith("PM"));
			leave(a);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A header row's recycled view shows an ordinary effect row as it should be. */
	@Test
	public void recycledHeaderViewShowsAnOrdinaryRow() {
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		ArrayList<Effect> rows = new ArrayList<Effect>();
		for (int id : new int[] {R.string.txt_effect_settings, R.string.txt_lunnar}) {
			rows.add(new Effect());
			rows.get(rows.size() - 1).setName(app.getString(id));
		}
		EffectAdapter adapter = new EffectAdapter(app, rows);
		FrameLayout parent = new FrameLayout(app);
		View header = adapter.getView(0, null, parent);
		assertFalse(header.isEnabled());
		View row = adapter.getView(1, header, parent);
		assertTrue(row.isEnabled());
		assertNull(row.getBackground());
	}
}
