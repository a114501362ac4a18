package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.js.wifilight.bean.Preset;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.view.fragment.Fragment_Control;
import com.js.wifilight.widget.CircleProgressView;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.widget.TimeLineView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Job 4 of PROJECT.md: the Control tab against the light stand-in (127.0.1.5 .. 127.0.1.8). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ControlTest {
	static final int[] LEVEL_IDS = { R.id.txt_all_percent, R.id.txt_uv_percent, R.id.txt_db_percent,
			R.id.txt_b_percent, R.id.txt_g_percent, R.id.txt_dr_percent, R.id.txt_cw_percent };

	@After
	public void tearDown() {
		DashboardTest.cleanUp();
	}

	/** Connects to the light and opens the Control tab. */
	static Fragment_Control openControl(WifiLightApplication app, String mac) throws Exception {
		Activity a = StartApp.launch(app);
		assertEquals(mac, ConnectionTest.awaitConnected(app, 200, 20000));
		a.findViewById(R.id.rl_control).performClick();
		StartApp.idle(100);
		return DashboardTest.fragment(a, Fragment_Control.class);
	}

	static void click(Fragment_Control fc, int id) {
		DashboardTest.click(fc.getView(), id);
	}

	/** What the sliders show: All, UV, DB, B, G, DR, CW. */
	static String levels(Fragment_Control fc) {
		StringBuilder sb = new StringBuilder();
		for (int id : LEVEL_IDS) {
			sb.append(DashboardTest.text(fc.getView(), id)).append(' ');
		}
		return sb.toString().trim();
	}

	/** Drags a slider to its top (100). */
	static void dragToTop(Fragment_Control fc, int id) {
		View bar = fc.getView().findViewById(id);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int action : actions) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2, 0, 0));
		}
		StartApp.idle(100);
	}

	/** Taps the timeline's bottom band (80 px high) under the mark at the given minute. */
	static void tapMark(TimeLineView timeline, int minute) {
		// the screen is drawn before the user taps it; the timeline lays out its bands when drawn
		timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)));
		Paint p = new Paint();
		p.setTextSize(20);
		p.setTypeface(Typeface.DEFAULT);
		// the time box is "24:59" wide plus 20 px, half a box of padding at each end of the axis
		int box = (int) p.measureText("24:59") + 20;
		int x = (int) (minute * (timeline.getWidth() - box / 2 * 2) / 1440f);
		long t = SystemClock.uptimeMillis();
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, timeline.getHeight() - 40, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, timeline.getHeight() - 40, 0));
		StartApp.idle(100);
	}

	static String mark(Schedule s) {
		return "{" + s.getTime() + "," + s.getUV() + "," + s.getDB() + "," + s.getB() + "," + s.getG() + ","
				+ s.getDR() + "," + s.getCW() + "}";
	}

	static String day(WifiLightApplication app) {
		return Utils.assambleSchedulesInfo(app, 1);
	}

	/** Waits for the light to get one more auto day, checks it is the app's day, returns the count. */
	static int sentDay(LightStubProcess light, WifiLightApplication app, int before) throws InterruptedException {
		DashboardTest.await(light, "recv [LS,1,", before + 1);
		String last = null;
		for (String line : light.output().split("\n")) {
			if (line.contains("recv [LS,1,")) {
				last = line;
			}
		}
		assertEquals("recv [LS,1," + day(app) + "]  -> [LS,1]", last);
		return before + 1;
	}

	/** The auto day stored for the light, read back by the app's database code. */
	static String storedDay(WifiLightApplication app, String mac) {
		Profile live = app.getProfile();
		app.setProfile(new Profile());
		DBAction db = app.getDBAction();
		db.setDeviceMac(mac);
		db.querySchedules();
		String day = day(app);
		app.setProfile(live);
		return day;
	}

	static int gauge(Fragment_Control fc) throws Exception {
		Field progress = CircleProgressView.class.getDeclaredField("progress");
		progress.setAccessible(true);
		return progress.getInt(fc.powerChatView);
	}

	@Test
	public void timelineMarksAreStoredSentAndSurviveReopening() throws Exception {
		LightStubProcess light = DashboardTest.light("127.0.1.5", "DA5400000005");
		int now = DashboardTest.now();
		// the first mark at 00:02, where "-" still moves it earlier, whatever the hour
		int first = 2, second = Math.max(5, now - 60);
		DashboardTest.tell("127.0.1.5", "[LS,1,{" + first + ",0,10,20,30,40,50},{" + second + ",100,10,20,30,40,50}]");
		WifiLightApplication app = DashboardTest.storeLight("Control tank", "DA5400000005", "127.0.1.5");
		Fragment_Control fc = openControl(app, "DA5400000005");
		ArrayList<Schedule> marks = app.getProfile().getAutoSchedules();
		assertEquals(2, fc.timeLineView.getTotalMarkPoints());
		int sent = DashboardTest.count(light, "recv [LS,1,");

		// a new mark after the last one takes what the sliders show, and is the one they then edit
		String shown = levels(fc);
		click(fc, R.id.ll_add);
		assertEquals(3, marks.size());
		Schedule added = marks.get(2);
		assertEquals(shown.substring(shown.indexOf(' ') + 1), (added.getUV() + "% " + added.getDB() + "% " + added.getB() + "% "
				+ added.getG() + "% " + added.getDR() + "% " + added.getCW() + "%"));
		sent = sentDay(light, app, sent);
		dragToTop(fc, R.id.sk_g);
		assertEquals(100, added.getG());
		sent = sentDay(light, app, sent);

		// select the first mark, move it -/+ and delete it
		tapMark(fc.timeLineView, first);
		assertEquals(0, fc.timeLineView.getMarkIndex());
		assertEquals("0%", DashboardTest.text(fc.getView(), R.id.txt_uv_percent));
		// the screen set G to this mark's 30: a drag back to where G last stood edits this mark
		dragToTop(fc, R.id.sk_g);
		assertEquals(100, marks.get(0).getG());
		sent = sentDay(light, app, sent);
		click(fc, R.id.ll_minus);
		int earlier = marks.get(0).getTime();
		assertTrue(earlier < first);
		sent = sentDay(light, app, sent);
		click(fc, R.id.ll_plus);
		assertEquals(earlier + 1, marks.get(0).getTime(), 1);
		sent = sentDay(light, app, sent);
		click(fc, R.id.ll_delete);
		String finalDay = mark(marks.get(0)) + "," + mark(added);
		assertEquals(finalDay, day(app));
		sentDay(light, app, sent);
		assertEquals(finalDay, storedDay(app, "DA5400000005"));

		// leave and open the app again: the light reports the day back
		DashboardTest.leave(fc.getActivity());
		DashboardTest.await(light, "disconnected", 2);
		fc = openControl(app, "DA5400000005");
		assertEquals(finalDay, day(app));
		assertEquals(2, fc.timeLineView.getTotalMarkPoints());
	}

	@Test
	public void manualSlidersAllSliderGaugeAndTitleSwitch() throws Exception {
		LightStubProcess light = DashboardTest.light("127.0.1.6", "DA5400000006");
		WifiLightApplication app = DashboardTest.storeLight("Control manual", "DA5400000006", "127.0.1.6");
		Fragment_Control fc = openControl(app, "DA5400000006");
		Activity a = fc.getActivity();
		View root = fc.getView();

		a.findViewById(R.id.tv_manual).performClick();
		StartApp.idle(100);
		light.waitFor("recv [LS,2,{0,50,50,50,50,50,50}]  -> [LS,2]", 5000);
		assertEquals(2, Utils.readScheduleMode(app));
		assertTrue(root.findViewById(R.id.ll_powerchat).isShown());
		assertFalse(root.findViewById(R.id.ll_timeline).isShown());
		assertEquals(app.getResources().getColor(R.color.black), ((TextView) a.findViewById(R.id.tv_manual)).getCurrentTextColor());
		assertEquals(50, gauge(fc));

		dragToTop(fc, R.id.sk_uv);
		light.waitFor("recv [LS,2,{0,100,50,50,50,50,50}]  -> [LS,2]", 5000);
		// weights UV 16, DB 30, B 30, G 1, DR 1, CW 22
		assertEquals((100 * 16 + 50 * 84) / 100, gauge(fc));
		dragToTop(fc, R.id.sk_all);
		light.waitFor("recv [LS,2,{0,100,100,100,100,100,100}]  -> [LS,2]", 5000);
		assertEquals("100% 100% 100% 100% 100% 100% 100%", levels(fc));
		assertEquals(100, gauge(fc));

		a.findViewById(R.id.tv_auto).performClick();
		DashboardTest.await(light, "recv [LS,1," + ExitTest.LIGHT_DAY + "]  -> [LS,1]", 2);
		assertEquals(1, Utils.readScheduleMode(app));
		assertTrue(root.findViewById(R.id.ll_timeline).isShown());
		assertEquals(app.getResources().getColor(R.color.black), ((TextView) a.findViewById(R.id.tv_auto)).getCurrentTextColor());
	}

	@Test
	public void previewOfAnEmptyDayLeavesTheManualSlidersFree() throws Exception {
		LightStubProcess light = DashboardTest.light("127.0.1.10", "DA5400000010");
		DashboardTest.tell("127.0.1.10", "[LS,1]");
		WifiLightApplication app = DashboardTest.storeLight("Control empty", "DA5400000010", "127.0.1.10");
		Fragment_Control fc = openControl(app, "DA5400000010");
		click(fc, R.id.ll_preview);
		assertFalse(fc.timeLineView.isPreviewMode());
		fc.getActivity().findViewById(R.id.tv_manual).performClick();
		StartApp.idle(100);
		dragToTop(fc, R.id.sk_uv);
		light.waitFor("recv [LS,2,{0,100,50,50,50,50,50}]  -> [LS,2]", 5000);
	}

	@Test
	public void previewPlaysTheDayAndFavouriteSavesIt() throws Exception {
		LightStubProcess light = DashboardTest.light("127.0.1.7", "DA5400000007");
		String lightDay = "{300,0,0,0,0,0,0},{600,80,70,60,50,40,30},{900,80,70,60,50,40,30},{1200,0,0,0,0,0,0}";
		DashboardTest.tell("127.0.1.7", "[LS,1," + lightDay + "]");
		WifiLightApplication app = DashboardTest.storeLight("Control preview", "DA5400000007", "127.0.1.7");
		Fragment_Control fc = openControl(app, "DA5400000007");
		View add = fc.getView().findViewById(R.id.ll_add);

		// the whole day, a minute every 20 ms, until it ends on its own
		click(fc, R.id.ll_preview);
		assertTrue(fc.timeLineView.isPreviewMode());
		assertFalse(add.isEnabled());
		for (int i = 0; i < 400 && fc.timeLineView.isPreviewMode(); i++) {
			StartApp.idle(100);
			Thread.sleep(5);
		}
		StartApp.idle(100);
		assertFalse(fc.timeLineView.isPreviewMode());
		assertTrue(add.isEnabled());
		light.waitFor("recv [LP,0,{0,80,70,60,50,40,30}]  -> [LP,OK]", 5000);
		light.waitFor("levels UV=80 DB=70 B=60 G=50 DR=40 CW=30", 5000);
		assertTrue(DashboardTest.count(light, "recv [LP,") > 100);

		// a second press stops it
		click(fc, R.id.ll_preview);
		assertTrue(fc.timeLineView.isPreviewMode());
		click(fc, R.id.ll_preview);
		assertFalse(fc.timeLineView.isPreviewMode());
		assertTrue(add.isEnabled());

		click(fc, R.id.ll_favor);
		EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_content)).setText("Dash reef");
		dialog.findViewById(R.id.btn_ok).performClick();
		Preset saved = app.getDBAction().queryOnePreset("Dash reef");
		assertEquals(lightDay, saved.getContent());
		app.getDBAction().deletePreset(saved);
	}

	@Test
	public void atMostTwelveMarksAndDeleteNeedsTheCursorOnAMark() throws Exception {
		LightStubProcess light = DashboardTest.light("127.0.1.8", "DA5400000008");
		// eleven marks two hours apart, none at the current minute
		int offset = DashboardTest.now() % 120 == 7 ? 8 : 7;
		StringBuilder eleven = new StringBuilder();
		for (int i = 0; i < 11; i++) {
			eleven.append(i == 0 ? "" : ",").append("{" + (i * 120 + offset) + ",10,10,10,10,10,10}");
		}
		DashboardTest.tell("127.0.1.8", "[LS,1," + eleven + "]");
		WifiLightApplication app = DashboardTest.storeLight("Control limit", "DA5400000008", "127.0.1.8");
		Fragment_Control fc = openControl(app, "DA5400000008");
		click(fc, R.id.ll_add);
		String twelve = day(app);
		assertEquals(12, app.getProfile().getAutoSchedules().size());
		light.waitFor("recv [LS,1," + twelve + "]  -> [LS,1]", 5000);
		click(fc, R.id.ll_add);
		assertEquals(12, fc.timeLineView.getTotalMarkPoints());
		assertEquals(twelve, day(app));

		// 5 s after the last edit the cursor goes back to the clock, off every mark
		StartApp.idle(6000);
		click(fc, R.id.ll_delete);
		assertEquals(twelve, day(app));
		DashboardTest.await(light, "recv [LS,1," + twelve + "]  -> [LS,1]", 3);
	}
}
