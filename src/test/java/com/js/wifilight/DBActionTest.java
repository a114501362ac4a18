/*
 * Round trips through DBAction, each written value read back either through application lookups or
 * through the Profile that the query methods fill. Each test uses its own MACs (…01, …10/…11, …20,
 * …30) so rows from one test do not meet another's.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Preset;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.bean.WIFIAp;
import com.js.wifilight.database.DBAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Round trips through the app's database. */
@RunWith(RobolectricTestRunner.class)
public class DBActionTest {
	private WifiLightApplication app;
	private DBAction db;

	/**
	 * A fresh Profile keeps schedules and effects filled by an earlier test out of this one.
	 */
	@Before
	public void setUp() {
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		app.setProfile(new Profile());
		db = new DBAction(app, app);
	}

	/**
	 * State 2 is set so that resetDeviceStatus later shows its effect as state 0.
	 */
	private static Device device(String name, String mac, String ip) {
		Device d = new Device();
		d.setName(name);
		d.setMac(mac);
		d.setIp(ip);
		d.setState(2);
		return d;
	}

	@Test
	public void devicesAreStoredUpdatedAndDeleted() {
		db.insertDevice(device("Tank", "AA0000000001", "127.0.0.2"));
		Device group = device("Group", "", "");
		group.setIsGroup(1);
		group.setGroupId(7);
		db.insertDevice(group);
		db.insertDevice(device("Tank", "AA0000000001", "127.0.0.3"));

		// Reloads the application's device list from the database before the lookups by MAC and
		// group id.
		app.resetAvailableDevices();
		// The count is taken, not fixed, since other rows may already be stored.
		int stored = db.queryDevice(null).size();
		Device tank = app.getDeviceByMac("AA0000000001");
		assertEquals("127.0.0.3", tank.getIp());
		assertEquals(1, app.getDeviceByGroupId(7).getIsGroup());

		Device moved = device("Tank 2", "AA0000000001", "127.0.0.3");
		moved.setGroupId(7);
		// Renames the light and moves it into group 7; resetDeviceStatus then sets every state to
		// 0.
		db.updateDevice(tank, moved);
		db.resetDeviceStatus();
		db.deleteDevice(group);
		app.resetAvailableDevices();
		// One row fewer, from deleting the group.
		assertEquals(stored - 1, db.queryDevice(null).size());
		Device renamed = app.getDeviceByMac("AA0000000001");
		assertEquals("Tank 2", renamed.getName());
		assertEquals(7, renamed.getGroupId());
		assertEquals(0, renamed.getState());
		// Removes the test's own row.
		db.deleteDevice(renamed);
	}

	@Test
	public void schedulesAreKeptPerDevice() {
		Schedule s = new Schedule();
		s.setTime(600);
		s.setUV(42);
		// One auto mark at minute 600 with UV 42 and manual CW 33, saved under …10 for mode 1
		// (auto) and mode 2 (manual).
		app.getProfile().addSchedule(s);
		app.getProfile().getManualSchedule().setCW(33);
		db.setDeviceMac("AA0000000010");
		db.updateSchedule(1);
		db.updateSchedule(2);

		db.setDeviceMac("AA0000000011");
		// A MAC with no rows gives an empty auto day and CW 0, so data is kept per device.
		db.querySchedules();
		assertEquals(0, app.getProfile().getAutoSchedules().size());
		assertEquals(0, app.getProfile().getManualSchedule().getCW());

		db.setDeviceMac("AA0000000010");
		db.querySchedules();
		// Querying twice still yields one mark: the query replaces the day rather than appending
		// to it.
		db.querySchedules();
		assertEquals(1, app.getProfile().getAutoSchedules().size());
		assertEquals(42, app.getProfile().getAutoSchedules().get(0).getUV());
		assertEquals(33, app.getProfile().getManualSchedule().getCW());
	}

	@Test
	public void presetsAndAccessPoints() {
		db.setDeviceMac("AA0000000020");
		Preset p = new Preset();
		p.setName("Reef");
		p.setContent("{480,1,2,3,4,5,6}");
		db.insertPreset(p);
		Preset renamed = new Preset();
		renamed.setName("Reef 2");
		db.updatePreset(p, renamed);
		// Renaming keeps the content even though the new preset set none; the old name then finds
		// nothing.
		assertNull(db.queryOnePreset("Reef"));
		assertEquals("{480,1,2,3,4,5,6}", db.queryOnePreset("Reef 2").getContent());
		db.deletePreset(renamed);
		assertNull(db.queryOnePreset("Reef 2"));

		WIFIAp ap = new WIFIAp();
		ap.setName("home");
		ap.setMac("11:22:33:44:55:66");
		ap.setPassword("secret");
		db.insertWIFIAp(ap);
		assertEquals("secret", db.queryWIFIAp("home").getPassword());
		// An unknown name returns null.
		assertNull(db.queryWIFIAp("other"));
	}

	@Test
	public void effectsGetStoredDefaultRows() {
		db.setDeviceMac("AA0000000030");
		// A MAC with no effect rows gets defaults: the ACLM effect has index 4, and the fourth of
		// the four effects has index 5.
		db.loadEffects();
		assertEquals(4, app.getProfile().getACLMEfect().getIndex());
		assertEquals(4, app.getProfile().getEffects().size());
		assertEquals(5, app.getProfile().getEffects().get(3).getIndex());

		app.getProfile().getEffects().get(0).setIntensity(77);
		app.getProfile().getEffects().get(0).setAction(2);
		// Intensity and action written for effect 0 must survive a reload.
		db.updateEffect(app.getProfile().getEffects().get(0));
		db.loadEffects();
		assertEquals(77, app.getProfile().getEffect(0).getIntensity());
		assertEquals(2, app.getProfile().getEffect(0).getAction());

		Effect lighting = app.getProfile().getEffect(1);
		lighting.setInterval(3);
		lighting.setFrequency(2);
		lighting.setIntensity(80);
		// Effect 1 also stores interval and frequency, read back after reloading.
		db.updateEffect(lighting);
		db.loadEffects();
		lighting = app.getProfile().getEffect(1);
		assertEquals(3, lighting.getInterval());
		assertEquals(2, lighting.getFrequency());
		assertEquals(80, lighting.getIntensity());
	}
}
