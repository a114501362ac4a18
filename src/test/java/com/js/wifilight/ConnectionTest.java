/*
 * Robolectric tests that start DeviceService against LightStubProcess lights listening on loopback
 * addresses, and check which mode it connects in and what it then reads. Each test points the AP
 * attempt at an address through the wifilight.ap.ip system property, with connectPhoneWifi making
 * the shadowed Wi-Fi look connected. It then starts the service and waits in awaitConnected for a
 * device_connected broadcast while the main looper runs. The assertions compare the application's
 * state with lines the light printed.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.js.wifilight.bean.Device;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.service.DeviceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 2: DeviceService connects to the light stand-in, AP mode first, then STA. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * Each light a test starts goes here, so tearDown stops it even when an assertion fails
	 * midway.
	 */
	private final List<LightStubProcess> lights = new ArrayList<LightStubProcess>();

	@After
	public void tearDown() {
		for (LightStubProcess light : lights) {
			light.stop();
		}
		// Cleared so a later test in the same JVM does not aim its AP attempt at this test's
		// address.
		System.clearProperty("wifilight.ap.ip");
	}

	/** The host's part: the phone's Wi-Fi is on and connected. */
	static void connectPhoneWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks TYPE_WIFI as CONNECTED and available on the shadow ConnectivityManager, so
		// connectivity checks see a live Wi-Fi link.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper, fake clock advancing stepMs each round, until a device_connected. */
	static String awaitConnected(Context context, long stepMs, long timeoutMs) throws InterruptedException {
		// A one-element array lets the anonymous receiver hand the MAC back, since a captured
		// local must be effectively final.
		final String[] mac = new String[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				mac[0] = intent.getStringExtra("mac");
			}
		};
		context.registerReceiver(receiver, new IntentFilter("com.js.wifilight.device_connected"));
		long end = System.currentTimeMillis() + timeoutMs;
		// Each round advances the fake clock by stepMs and sleeps 20 ms of real time for the
		// socket threads; after timeoutMs of real time the loop gives up and null is returned.
		while (mac[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// Unregistered so later calls do not leave receivers writing into this call's array.
		context.unregisterReceiver(receiver);
		return mac[0];
	}

	@Test
	public void connectsInApModeAndReadsTheProfile() throws Exception {
		LightStubProcess light = new LightStubProcess("127.0.0.1", "AABBCCDDEE01");
		lights.add(light);
		System.setProperty("wifilight.ap.ip", "127.0.0.1");
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		connectPhoneWifi(app);

		Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
		// In AP mode the broadcast MAC is 1234567890AB, not the light's own AABBCCDDEE01.
		assertEquals("1234567890AB", awaitConnected(app, 10, 20000));

		// The profile reply line; the checks below compare its schedules 1 and 4 and effect 5 with
		// what the app parsed.
		String rp = light.waitFor("[RP,", 1000);
		assertTrue(app.getAPMode());
		assertEquals(5, app.getProfile().getAutoSchedules().size());
		assertTrue(rp, rp.contains(Utils.assambleSchedulesInfo(app, 1)));
		assertTrue(rp, rp.contains(Utils.assambleSchedulesInfo(app, 4)));
		assertTrue(rp, rp.contains("{" + Utils.assembleEffectInfo(app.getProfile().getEffect(5)) + "}"));
		assertEquals(1, Utils.readScheduleMode(app));
		assertEquals(25, app.getTemperature());
		assertEquals("1.0.0", app.getVersion());
		// The test also requires the light to receive a TU command after the profile.
		light.waitFor("[TU,", 1000);
	}

	@Test
	public void fallsBackToStaModeWithTheStoredLight() throws Exception {
		LightStubProcess light = new LightStubProcess("127.0.0.2", "AABBCCDDEE02");
		lights.add(light);
		System.setProperty("wifilight.ap.ip", "127.0.0.9");
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		connectPhoneWifi(app);
		Device stored = new Device();
		stored.setName("Tank");
		stored.setMac("AABBCCDDEE02");
		stored.setIp("127.0.0.2");
		new DBAction(app, app).insertDevice(stored);
		// The stored row and this last-device setting are what the STA fallback connects to.
		Utils.saveLastDevice(app, "AABBCCDDEE02");

		Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
		assertEquals("AABBCCDDEE02", awaitConnected(app, 200, 20000));
		assertTrue(!app.getAPMode());
		light.waitFor("[RP]", 1000);
		// A connected device shows state 9; after the light stops it must fall to 0.
		assertEquals(9, app.getDeviceByMac("AABBCCDDEE02").getState());

		// bound again (as after a search): the first connection is closed, not left open
		app.sendBroadcast(new Intent("com.js.wifilight.device_bind").putExtra("mac", "AABBCCDDEE02"));
		assertEquals("AABBCCDDEE02", awaitConnected(app, 200, 20000));
		// The light prints disconnected when the first connection closes.
		light.waitFor("disconnected", 5000);
		// the light goes away: its device shows disconnected
		light.stop();
		long end = System.currentTimeMillis() + 5000;
		// Polls in real time for up to 5 s without running the main looper.
		while (app.getDeviceByMac("AABBCCDDEE02").getState() != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(0, app.getDeviceByMac("AABBCCDDEE02").getState());
	}

	@Test
	public void aRefusedStartEndsWithoutACrash() {
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// Marks the start as refused, so the service started below must end without opening a
		// connection.
		Utils.saveInvalidDevice(app, 1);
		Robolectric.buildService(DeviceService.class).create().startCommand(0, 1).destroy();
		// A null sender shows no connection was made.
		assertNull(app.getSender());
	}
}
