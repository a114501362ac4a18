package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.js.wifilight.bean.Device;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.view.activity.AddDeviceActivity;
import com.js.wifilight.view.activity.WifiListActivity;
import com.js.wifilight.widget.EditDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/** Job 8: add a light with the EspTouch search, then store its network (Done / Skip). */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	static final String MAC_A = "AD0003000301";
	static final String MAC_B = "AD0003000302";
	private final List<LightStubProcess> lights = new ArrayList<LightStubProcess>();
	private WifiLightApplication app;

	@After
	public void tearDown() {
		disconnect(app, MAC_A, MAC_B);
		for (LightStubProcess light : lights) {
			light.stop();
		}
		forget(app, "Add test tank", MAC_B, "AD0003000311");
		System.clearProperty("wifilight.ap.ip");
		System.clearProperty("esptouch.targets");
	}

	/** The host's part: the phone is joined to ssid and sees these networks; location granted. */
	static void joinWifi(WifiLightApplication app, String ssid, String bssid, String... scanned) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setNetworkId(1);
		shadowOf(wifi).setConnectionInfo(info);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String s : scanned) {
			results.add(ShadowScanResult.newInstance(s, "66:55:44:33:22:11", "[WPA2-PSK]", -50, 2412));
		}
		shadowOf(wifi).setScanResults(results);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The host's part: builds the activity the app asked for. */
	static Activity opened(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the list holds an item. */
	static ListView awaitItems(Activity a, int id) throws InterruptedException {
		ListView list = (ListView) a.findViewById(id);
		long end = System.currentTimeMillis() + 15000;
		while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			StartApp.idle(100);
			Thread.sleep(20);
		}
		assertTrue("nothing listed", list.getAdapter().getCount() > 0);
		return list;
	}

	static void store(WifiLightApplication app, String name, String mac, String ip) {
		Device d = new Device();
		d.setName(name);
		d.setMac(mac);
		d.setIp(ip);
		new DBAction(app, app).insertDevice(d);
	}

	/** Types text into the latest dialog's field and presses its OK button. */
	static void answer(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		if (text != null) {
			((EditText) dialog.findViewById(R.id.et_content)).setText(text);
		}
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	static void pick(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	static int passwordDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			n += d instanceof EditDialog ? 1 : 0;
		}
		return n;
	}

	/** Takes the finished activity's result back to the one that asked for it (the host's part). */
	static void returnResult(Activity asking, Activity finished) {
		assertTrue(finished.isFinishing());
		ShadowActivity shadow = shadowOf(finished);
		shadowOf(asking).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Closes the connections the app keeps to these lights, so no socket thread outlives the test. */
	static void disconnect(WifiLightApplication app, String... macs) {
		for (int i = 0; app != null && app.getSender() != null && i < macs.length; i++) {
			String mac = macs[i];
			Device d = new Device();
			d.setMac(mac);
			app.getSender().deleteDevice(d);
		}
	}

	/** Deletes the lights and groups a test stored, so the tests after it find the table as it was. */
	static void forget(WifiLightApplication app, String... names) {
		for (int i = 0; app != null && i < names.length; i++) {
			Device d = new Device();
			d.setName(names[i]);
			new DBAction(app, app).deleteDevice(d);
		}
	}

	@Test
	public void addsTheFoundLightAndStoresItsNetwork() throws Exception {
		LightStubProcess a = new LightStubProcess("127.0.3.1", MAC_A);
		lights.add(a);
		LightStubProcess b = new LightStubProcess("127.0.3.2", MAC_B);
		lights.add(b);
		System.setProperty("wifilight.ap.ip", "127.0.3.9");
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// light A is stored under an address it no longer has, so it does not connect at the start
		store(app, "Add test tank", MAC_A, "127.0.3.8");
		Utils.saveLastDevice(app, MAC_A);
		joinWifi(app, "AddTestNet", "0a:03:00:00:00:01", "OtherNet", "AddTestNet");
		Activity main = StartApp.launch(app);
		StartApp.idle(5000);

		// from the dashboard: the password is asked, the search finds light B
		System.setProperty("esptouch.targets", "127.0.3.2");
		main.findViewById(R.id.img_adddevice).performClick();
		Activity add = opened(main);
		StartApp.idle(1500);
		assertEquals(1, passwordDialogs());
		answer("addpass1");
		ListView found = awaitItems(add, R.id.list);
		b.waitFor("esptouch ssid=AddTestNet bssid=0A0300000001 password=addpass1  -> " + MAC_B + " 127.0.3.2", 1000);
		View row = found.getAdapter().getView(0, null, found);
		assertEquals(MAC_B, ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("127.0.3.2", ((TextView) row.findViewById(R.id.txt_ip)).getText().toString());

		// picking it stores and connects it, then the Wi-Fi list: the phone's network -> Done
		pick(found, 0);
		assertEquals(MAC_B, ConnectionTest.awaitConnected(app, 200, 20000));
		b.waitFor("recv [WPU,AddTestNet,addpass1]", 5000);
		assertEquals("127.0.3.2", app.getDeviceByMac(MAC_B).getIp());
		Activity wifiList = opened(add);
		ListView networks = awaitItems(wifiList, R.id.list);
		assertEquals(2, networks.getAdapter().getCount());
		pick(networks, 1);
		returnResult(add, wifiList);
		assertEquals("Done", StartApp.text(add, R.id.txt_right));
		assertEquals("addpass1", app.getDBAction().queryWIFIAp("AddTestNet").getPassword());

		// from the devices list: nothing asked; the stored light A is found at its new address
		System.setProperty("esptouch.targets", "127.0.3.1");
		main.findViewById(R.id.img_left).performClick();
		Activity devices = opened(main);
		devices.findViewById(R.id.img_adddevice).performClick();
		Activity again = opened(devices);
		found = awaitItems(again, R.id.list);
		a.waitFor("esptouch ssid=AddTestNet bssid=0A0300000001 password=addpass1  -> " + MAC_A + " 127.0.3.1", 1000);
		assertEquals(1, passwordDialogs());
		pick(found, 0);
		assertEquals(MAC_A, ConnectionTest.awaitConnected(app, 200, 20000));
		wifiList = opened(again);
		wifiList.findViewById(R.id.img_left).performClick();
		returnResult(again, wifiList);
		assertEquals("Skip", StartApp.text(again, R.id.txt_right));

		// what the app loads from its database on the next start
		app.resetAvailableDevices();
		app.getDBAction().queryDevice(null);
		assertEquals(MAC_B, app.getDeviceByMac(MAC_B).getName());
		assertEquals("127.0.3.2", app.getDeviceByMac(MAC_B).getIp());
		assertEquals("Add test tank", app.getDeviceByMac(MAC_A).getName());
		assertEquals("127.0.3.1", app.getDeviceByMac(MAC_A).getIp());
	}

	@Test
	public void emptyPasswordOtherNetworkCancelAndNoWifi() throws Exception {
		LightStubProcess c = new LightStubProcess("127.0.3.1", "AD0003000311");
		lights.add(c);
		System.setProperty("esptouch.targets", "127.0.3.1");
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		app.setDBAction(new DBAction(app, app));
		joinWifi(app, "EmptyTestNet", "0a:03:00:00:00:02", "OtherNet", "EmptyTestNet");

		// an empty password still searches
		Activity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		StartApp.idle(1500);
		answer("");
		ListView found = awaitItems(add, R.id.list);
		c.waitFor("esptouch ssid=EmptyTestNet bssid=0A0300000002 password=  -> AD0003000311 127.0.3.1", 1000);

		// a network other than the phone's is not stored
		pick(found, 0);
		Activity wifiList = opened(add);
		pick(awaitItems(wifiList, R.id.list), 0);
		returnResult(add, wifiList);
		assertEquals(app.getString(R.string.txt_wrong_wifi), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.findViewById(R.id.txt_right).getVisibility());
		assertNull(app.getDBAction().queryWIFIAp("EmptyTestNet"));

		// so the next screen asks again; cancelling closes it
		int asked = passwordDialogs();
		Activity again = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		StartApp.idle(1500);
		assertEquals(asked + 1, passwordDialogs());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(again.isFinishing());

		// without Wi-Fi nothing is asked; a toast tells after 5 s
		WifiInfo none = ShadowWifiInfo.newInstance();
		shadowOf(none).setNetworkId(-1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(none);
		Robolectric.buildActivity(AddDeviceActivity.class).setup();
		StartApp.idle(6500);
		assertEquals(asked + 1, passwordDialogs());
		assertEquals(app.getString(R.string.txt_non_wifi), ShadowToast.getTextOfLatestToast());

		// scan results that arrive while the location permission is still asked are listed
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		wifiList = Robolectric.buildActivity(WifiListActivity.class).setup().get();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(2, awaitItems(wifiList, R.id.list).getAdapter().getCount());
	}
}
