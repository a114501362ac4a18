/*
 * Tests leaving MainActivity in two ways, relying on DashboardTest helpers for the
 * LightStubProcess, the stored light, back presses, teardown, and fixed screen qualifiers. With a
 * light connected, one back press finishes the activity. The light then prints the schedule it was
 * sent and a disconnect, the last-device record holds its MAC, DeviceService is stopped, and the
 * stored schedule equals LIGHT_DAY. With no stored light, the dashboard shows the add-device
 * panel, and only the second back press finishes.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.js.wifilight.bean.Device;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.service.DeviceService;
import com.js.wifilight.view.activity.AddDeviceActivity;
import com.js.wifilight.view.fragment.Fragment_Dashboard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Leaving the app (MainActivity), against the light stand-in on 127.0.1.4. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ExitTest {
	/** The light stand-in's own day, as it reports it in [RP]. */
	static final String LIGHT_DAY = "{480,0,0,0,0,0,0},{600,60,60,40,20,20,30},{720,100,90,70,40,40,60},"
			+ "{1080,60,60,40,20,20,30},{1260,0,0,0,0,0,0}";

	@After
	public void tearDown() {
		DashboardTest.cleanUp();
	}

	@Test
	public void leavingStoresAndSendsTheScheduleSavesTheLightAndDisconnects() throws Exception {
		LightStubProcess light = DashboardTest.light("127.0.1.4", "DA5400000004");
		WifiLightApplication app = DashboardTest.storeLight("Exit tank", "DA5400000004", "127.0.1.4");
		Activity a = StartApp.launch(app);
		assertEquals("DA5400000004", ConnectionTest.awaitConnected(app, 200, 20000));
		// Clearing the last-device record here means the later readLastDevice check proves leaving
		// wrote the connected light's MAC back.
		Utils.saveLastDevice(app, null);

		// with a light connected, one back press leaves
		DashboardTest.back(a);
		assertTrue(a.isFinishing());
		DashboardTest.leave(a);
		// Expects LIGHT_DAY sent with LS,1, followed by the reply the process prints for it.
		light.waitFor("recv [LS,1," + LIGHT_DAY + "]  -> [LS,1]", 5000);
		light.waitFor("disconnected", 5000);
		assertEquals("DA5400000004", Utils.readLastDevice(app));
		assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// the day is stored for that light
		DBAction db = app.getDBAction();
		// The MAC must be set before querySchedules so the schedules of that light are loaded;
		// assambleSchedulesInfo(app, 1) then rebuilds them in LIGHT_DAY's format.
		db.setDeviceMac("DA5400000004");
		db.querySchedules();
		assertEquals(LIGHT_DAY, Utils.assambleSchedulesInfo(app, 1));
	}

	@Test
	public void backTwiceLeavesWhenNothingIsConnected() throws Exception {
		System.setProperty("wifilight.ap.ip", DashboardTest.NOWHERE);
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// no light stored
		DBAction db = new DBAction(app, app);
		ArrayList<Device> stored = db.queryDevice(null);
		if (stored != null) {
			// Iterates over a copy, so the loop is unaffected if deleteDevice changes the returned
			// list; a null result means nothing to delete.
			for (Device d : new ArrayList<Device>(stored)) {
				db.deleteDevice(d);
			}
		}
		app.resetAvailableDevices();
		Activity a = StartApp.launch(app);
		// Runs the looper for 3000 ms before the dashboard is inspected.
		StartApp.idle(3000);
		View root = DashboardTest.fragment(a, Fragment_Dashboard.class).getView();
		assertTrue(root.findViewById(R.id.rl_adddevice).isShown());
		assertFalse(root.findViewById(R.id.rl_dashboard).isShown());
		assertEquals(app.getString(R.string.txt_adddevice), DashboardTest.text(root, R.id.tv_adddevice));
		root.findViewById(R.id.img_adddevice).performClick();
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		DashboardTest.back(a);
		// The first back press must not finish the activity while nothing is connected; only the
		// second one does.
		assertFalse(a.isFinishing());
		DashboardTest.back(a);
		assertTrue(a.isFinishing());
		DashboardTest.leave(a);
		assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
