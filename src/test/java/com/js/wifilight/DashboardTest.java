package com.js.wifilight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.js.wifilight.bean.Device;
import com.js.wifilight.common.ActionEnum;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.view.fragment.Fragment_Dashboard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Job 3 of PROJECT.md: the dashboard against the light stand-in (127.0.1.x addresses). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DashboardTest {
	/** The AP address used in these tests: no light listens there, so the app goes on in STA mode. */
	static final String NOWHERE = "127.0.1.9";
	static final int[] LEVEL_IDS = { R.id.txt_uv_percent, R.id.txt_db_percent, R.id.txt_b_percent,
			R.id.txt_g_percent, R.id.txt_dr_percent, R.id.txt_cw_percent };

	static final List<LightStubProcess> lights = new ArrayList<LightStubProcess>();
	static final List<Device> storedLights = new ArrayList<Device>();

	@After
	public void tearDown() {
		cleanUp();
	}

	/** Closes the app's connection, stops the test's light stand-ins and removes the lights it stored. */
	static void cleanUp() {
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		if (app.getSender() != null) {
			// else the app's reader thread would keep reading the closed stream of a stopped light
			app.getSender().execute(null, ActionEnum.DISCONNECT, null, null);
		}
		for (LightStubProcess light : lights) {
			light.stop();
		}
		lights.clear();
		for (Device d : storedLights) {
			new DBAction(app, app).deleteDevice(d);
		}
		storedLights.clear();
		System.clearProperty("wifilight.ap.ip");
	}

	static LightStubProcess light(String address, String mac) throws Exception {
		LightStubProcess light = new LightStubProcess(address, mac);
		lights.add(light);
		return light;
	}

	static int now() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** Sets the light stand-in's state before the app connects: one command a line, one answer each. */
	static void tell(String address, String... commands) throws Exception {
		Socket socket = new Socket(address, 8089);
		OutputStream out = socket.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		for (String command : commands) {
			out.write((command + "\r\n").getBytes("UTF-8"));
			out.flush();
			in.readLine();
		}
		socket.close();
	}

	/** A light as the app stores it once added, made the last light; AP mode finds nothing. */
	static WifiLightApplication storeLight(String name, String mac, String address) {
		System.setProperty("wifilight.ap.ip", NOWHERE);
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		Device d = new Device();
		d.setName(name);
		d.setMac(mac);
		d.setIp(address);
		new DBAction(app, app).insertDevice(d);
		storedLights.add(d);
		Utils.saveLastDevice(app, mac);
		return app;
	}

	static int count(LightStubProcess light, String text) {
		int n = 0;
		for (String line : light.output().split("\n")) {
			if (line.contains(text)) {
				n++;
			}
		}
		return n;
	}

	/** Runs the main looper until the light has printed text n times. */
	static void await(LightStubProcess light, String text, int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (count(light, text) < n && System.currentTimeMillis() < end) {
			StartApp.idle(50);
			Thread.sleep(20);
		}
		assertTrue("the light did not print \"" + text + "\" " + n + " times: " + light.output(), count(light, text) >= n);
	}

	static <T extends Fragment> T fragment(Activity a, Class<T> type) {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The six levels the dashboard shows, after its next one-second refresh; -1 for a hidden one. */
	static int[] levels(Activity a) {
		StartApp.idle(1100);
		View root = fragment(a, Fragment_Dashboard.class).getView();
		int[] v = new int[6];
		for (int i = 0; i < 6; i++) {
			String s = text(root, LEVEL_IDS[i]);
			v[i] = root.findViewById(LEVEL_IDS[i]).isShown() ? Integer.parseInt(s.substring(0, s.length() - 1)) : -1;
		}
		return v;
	}

	/** One press of the back key, down and up. */
	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The host's part once the activity finishes: pause, stop, destroy. */
	static void leave(Activity a) {
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(a);
		host.callActivityOnStop(a);
		host.callActivityOnDestroy(a);
	}

	/** A click, then the main looper runs (broadcasts, replies) as on the phone. */
	static void click(View root, int id) {
		root.findViewById(id).performClick();
		StartApp.idle(100);
	}

	@Test
	public void levelsFollowTheModeAndTheButtonsDriveTheLight() throws Exception {
		LightStubProcess light = light("127.0.1.1", "DA5400000001");
		int now = now();
		int lo = Math.max(0, now - 60), hi = Math.min(1439, now + 60);
		String day = "{" + lo + ",0,10,20,30,40,50},{" + hi + ",100,10,20,30,40,50}";
		String aclm = "{" + lo + "," + hi + ",2,80,70,60,50,40,30}";
		tell("127.0.1.1", "[LS,4," + aclm + "]", "[LS,1," + day + "]");
		WifiLightApplication app = storeLight("Dash tank", "DA5400000001", "127.0.1.1");
		Activity a = StartApp.launch(app);
		assertEquals("DA5400000001", ConnectionTest.awaitConnected(app, 200, 20000));
		View root = fragment(a, Fragment_Dashboard.class).getView();
		assertEquals("Dash tank", text(root, R.id.tv_devicename));

		// auto: UV rises from 0 to 100 between the two marks, the others stay at 10..50; six shown
		int[] auto = levels(a);
		assertEquals((now() - lo) * 100 / (hi - lo), auto[0], 2);
		assertArrayEquals(new int[] { 10, 20, 30, 40, 50 }, Arrays.copyOfRange(auto, 1, 6));
		assertEquals(app.getString(R.string.txt_auto2), text(root, R.id.tv_schedule));

		click(root, R.id.tv_schedule);
		light.waitFor("recv [LS,2,{0,50,50,50,50,50,50}]  -> [LS,2]", 5000);
		assertArrayEquals(new int[] { 50, 50, 50, 50, 50, 50 }, levels(a));
		assertEquals(app.getString(R.string.txt_manual2), text(root, R.id.tv_schedule));
		assertEquals(2, Utils.readScheduleMode(app));
		click(root, R.id.tv_schedule);
		await(light, "recv [LS,1," + day + "]  -> [LS,1]", 1);
		assertEquals(1, Utils.readScheduleMode(app));

		// lunar, lighting and cloudy toggle on, lunar off again
		click(root, R.id.tv_lunnar);
		light.waitFor("recv [LE,0,2,1200,360,5]", 5000);
		click(root, R.id.tv_lighting);
		light.waitFor("recv [LE,1,2,840,900,20,3,90,860,880,900]", 5000);
		click(root, R.id.tv_cloudy);
		light.waitFor("recv [LE,2,2,600,960,40,5]", 5000);
		click(root, R.id.tv_lunnar);
		light.waitFor("recv [LE,0,1]", 5000);
		assertFalse(root.findViewById(R.id.tv_lunnar).isSelected());
		assertTrue(root.findViewById(R.id.tv_cloudy).isSelected());

		// all on stops the effects; effect buttons do nothing in all on, all off and ACLM
		click(root, R.id.tv_all);
		light.waitFor("recv [LS,3,{0,100,100,100,100,100,100}]  -> [LS,3]", 5000);
		assertArrayEquals(new int[] { 100, 100, 100, 100, 100, 100 }, levels(a));
		assertFalse(root.findViewById(R.id.tv_lighting).isSelected());
		assertEquals(1, app.getProfile().getEffect(2).getAction());
		click(root, R.id.tv_cloudy);
		click(root, R.id.tv_all);
		light.waitFor("recv [LS,5,{0,0,0,0,0,0,0}]  -> [LS,5]", 5000);
		assertArrayEquals(new int[6], levels(a));
		assertEquals(app.getString(R.string.txt_alloff), text(root, R.id.tv_all));
		click(root, R.id.tv_lighting);
		click(root, R.id.tv_aclm);
		light.waitFor("recv [LS,4," + aclm + "]  -> [LS,4]", 5000);
		assertEquals(4, Utils.readScheduleMode(app));
		click(root, R.id.tv_lunnar);
		// ACLM ramps up over its first two hours
		int[] ramp = levels(a);
		float part = Math.min(1f, (now() - lo) / 120f);
		int[] full = { 80, 70, 60, 50, 40, 30 };
		for (int i = 0; i < 6; i++) {
			assertEquals((int) (full[i] * part), ramp[i], 2);
		}
		StartApp.idle(500);
		Thread.sleep(300);
		assertEquals(4, count(light, "recv [LE,"));
		assertFalse(root.findViewById(R.id.tv_lunnar).isSelected());
	}

	@Test
	public void previousAndNextSwitchTheConnectedLightAndShowItsMode() throws Exception {
		LightStubProcess first = light("127.0.1.2", "DA5400000002");
		LightStubProcess second = light("127.0.1.3", "DA5400000003");
		// the second light is all off, which its profile reports as mode bit 0x80
		tell("127.0.1.3", "[LS,5,{0,0,0,0,0,0,0}]");
		WifiLightApplication app = storeLight("Dash first", "DA5400000002", "127.0.1.2");
		storeLight("Dash second", "DA5400000003", "127.0.1.3");
		Utils.saveLastDevice(app, "DA5400000002");
		Activity a = StartApp.launch(app);
		assertEquals("DA5400000002", ConnectionTest.awaitConnected(app, 200, 20000));
		View root = fragment(a, Fragment_Dashboard.class).getView();

		click(root, R.id.ll_device_next);
		assertEquals("Dash second", text(root, R.id.tv_devicename));
		assertEquals("DA5400000003", ConnectionTest.awaitConnected(app, 200, 20000));
		first.waitFor("disconnected", 5000);
		second.waitFor("recv [RP]", 5000);
		assertEquals(5, Utils.readScheduleMode(app));
		assertArrayEquals(new int[6], levels(a));
		assertEquals(app.getString(R.string.txt_alloff), text(root, R.id.tv_all));

		click(root, R.id.ll_device_prev);
		assertEquals("DA5400000002", ConnectionTest.awaitConnected(app, 200, 20000));
		await(second, "disconnected", 2);
		assertEquals(2, count(first, "recv [RP]"));
		assertEquals("Dash first", text(root, R.id.tv_devicename));
		assertEquals(1, Utils.readScheduleMode(app));
		assertEquals(app.getString(R.string.txt_auto2), text(root, R.id.tv_schedule));
	}
}
