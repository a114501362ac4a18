/*
 * Drives the app against two light processes and an in-memory device table to check how a group
 * entry stands for its members. The first test stores a group entry and two plain members sharing
 * its group id, selects the group in the devices list and follows what each light prints. The
 * second fills the application's available devices directly and checks what the dashboard and the
 * devices list show and how edit mode treats members. tearDown undoes the lights, stored devices
 * and access-point property the tests set.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.view.activity.DevicesListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 3 of the devices: a group as the active device. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	/**
	 * Each light is added right after it is built, so tearDown stops it even when a later step
	 * throws.
	 */
	private final List<LightStubProcess> lights = new ArrayList<LightStubProcess>();
	private WifiLightApplication app;

	@After
	public void tearDown() {
		// The members' connections are dropped while their light processes still run; only then
		// are the processes killed and the stored devices forgotten by name.
		AddDeviceTest.disconnect(app, "C00003000301", "C00003000302");
		for (LightStubProcess light : lights) {
			light.stop();
		}
		AddDeviceTest.forget(app, "Group reef", "Group tank A", "Group tank B");
		System.clearProperty("wifilight.ap.ip");
	}

	/**
	 * isGroup 1 marks a group entry and 0 a plain light. Plain lights belong to the group entry
	 * with the same groupId, and -1, used below, leaves a light in no group.
	 */
	static Device device(String name, String mac, String ip, int isGroup, int groupId) {
		Device d = new Device();
		d.setName(name);
		d.setMac(mac);
		d.setIp(ip);
		d.setIsGroup(isGroup);
		d.setGroupId(groupId);
		return d;
	}

	/** Runs the main looper until the light has printed text count times. */
	static void await(LightStubProcess light, String text, int count) throws InterruptedException {
		// Polls for up to 30 s. Unlike LightStubProcess.waitFor it counts every matching line, so
		// a repeated message such as a second [RP] can be awaited, and it runs the main looper
		// between polls.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int n = 0;
			for (String line : light.output().split("\n")) {
				n += line.contains(text) ? 1 : 0;
			}
			if (n >= count) {
				return;
			}
			StartApp.idle(200);
			Thread.sleep(20);
		}
		throw new AssertionError(count + " x \"" + text + "\" not printed: " + light.output());
	}

	@Test
	public void theGroupConnectsItsMembersAndEachGetsTheCommands() throws Exception {
		LightStubProcess a = new LightStubProcess("127.0.3.1", "C00003000301");
		lights.add(a);
		LightStubProcess b = new LightStubProcess("127.0.3.2", "C00003000302");
		lights.add(b);
		System.setProperty("wifilight.ap.ip", "127.0.3.9");
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		DBAction db = new DBAction(app, app);
		db.insertDevice(device("Group reef", "C000030000FF", null, 1, 3031));
		db.insertDevice(device("Group tank A", "C00003000301", "127.0.3.1", 0, 3031));
		db.insertDevice(device("Group tank B", "C00003000302", "127.0.3.2", 0, 3031));
		Utils.saveLastDevice(app, "C00003000301");
		Activity main = StartApp.launch(app);
		assertEquals("C00003000301", ConnectionTest.awaitConnected(app, 200, 20000));

		// select the group in the devices list
		main.findViewById(R.id.img_left).performClick();
		Activity devices = AddDeviceTest.opened(main);
		ExpandableListView list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(DevicesListTest.entry(list, "Group reef")));
		DevicesListTest.tap(list, "Group reef");
		// Two [RP] lines are needed because the first light already answered one when the launch
		// connected to it.
		await(a, "recv [RP]", 2);
		// a command while the second member still waits for its connect: it is connected all the same
		Thread.sleep(100);
		StartApp.idle(200);
		main.findViewById(R.id.tv_schedule).performClick();
		await(a, "recv [LS,", 1);
		await(b, "recv [RP]", 1);
		StartApp.idle(500);
		assertEquals("Group reef", StartApp.text(main, R.id.tv_devicename));

		// a dashboard command goes to every member
		main.findViewById(R.id.tv_all).performClick();
		// Mode 3 sets every channel to 100, the same message ProtocolTest expects from
		// mergeScheduleMsg(3), and both members must print it.
		await(a, "recv [LS,3,{0,100,100,100,100,100,100}]", 1);
		await(b, "recv [LS,3,{0,100,100,100,100,100,100}]", 1);

		// deleting a connected member sends [LD] to that light only
		main.findViewById(R.id.img_left).performClick();
		devices = AddDeviceTest.opened(main);
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		devices.findViewById(R.id.tv_editgroup).performClick();
		// A group's children have no fixed order, so the index of the row showing the second
		// member's name is looked up before it is selected.
		int child = "Group tank B".equals(list.getExpandableListAdapter().getChild(DevicesListTest.entry(list, "Group reef"), 0)) ? 0 : 1;
		DevicesListTest.tapChild(list, "Group reef", child);
		devices.findViewById(R.id.tv_deletegroup).performClick();
		AddDeviceTest.answer(null);
		b.waitFor("recv [LD]", 5000);
		// its heartbeat, due within the minute, finds it gone; the other member still gets [HB]
		StartApp.idle(61000);
		a.waitFor("recv [HB]", 5000);
		assertNull(a.find("[LD]"));
	}

	@Test
	public void membersShowUnderTheirGroupOnly() throws Exception {
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// the service's part: database, profile, the start finished
		app.setDBAction(new DBAction(app, app));
		app.setProfile(new Profile());
		app.setTryingAPConnect(false);
		// A group entry with id 3041, its member, a light whose group 3042 has no entry yet, and
		// one with no group.
		Device reef = device("Rule reef", "C000030000EE", null, 1, 3041);
		Device member = device("Rule member", "C00003000311", "127.0.3.1", 0, 3041);
		Device stray = device("Rule stray", "C00003000312", "127.0.3.2", 0, 3042);
		Device single = device("Rule single", "C00003000313", "127.0.3.3", 0, -1);
		for (Device d : new Device[] { reef, member, stray, single }) {
			app.addAvailableDevice(d);
		}

		// a group's members are its plain devices, not the group entry with the same id
		ArrayList<Device> members = app.getDevicesOfGroup(3041);
		assertEquals(1, members.size());
		assertSame(member, members.get(0));
		assertEquals(0, app.getDevicesOfGroup(3043).size());

		// the dashboard steps through groups and ungrouped lights only
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		app.sendBroadcast(new Intent("com.js.wifilight.devices_update"));
		StartApp.idle(100);
		// Only reef and single count: member is reached through its group, and stray's group does
		// not exist. Next steps from reef to single, then wraps back to reef.
		assertEquals(2, app.getTotalDevices());
		assertEquals("Rule reef", StartApp.text(main, R.id.tv_devicename));
		main.findViewById(R.id.ll_device_next).performClick();
		assertEquals("Rule single", StartApp.text(main, R.id.tv_devicename));
		main.findViewById(R.id.ll_device_next).performClick();
		assertEquals("Rule reef", StartApp.text(main, R.id.tv_devicename));

		// the devices list: the member under its group, a member of a missing group nowhere
		Activity devices = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		int group = DevicesListTest.entry(list, "Rule reef");
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(group));
		assertEquals("Rule member", list.getExpandableListAdapter().getChild(group, 0));
		assertTrue(DevicesListTest.entry(list, "Rule single") >= 0);

		// members: selected and renamed in edit mode only, told apart across groups; no empty name
		app.addAvailableDevice(device("Rule pond", "C000030000ED", null, 1, 3042));
		app.addAvailableDevice(device("Rule member2", "C00003000314", "127.0.3.4", 0, 3041));
		devices = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		// The dialog count is kept from before the taps. Two taps outside edit mode, then one
		// edit-mode tap each on member2, stray and member, must open no dialog, since a first tap
		// in edit mode only selects.
		int shown = ShadowDialog.getShownDialogs().size();
		DevicesListTest.tapChild(list, "Rule reef", 0);
		DevicesListTest.tapChild(list, "Rule reef", 0);
		devices.findViewById(R.id.tv_editgroup).performClick();
		DevicesListTest.tapChild(list, "Rule reef", 1);
		DevicesListTest.tapChild(list, "Rule pond", 0);
		DevicesListTest.tapChild(list, "Rule reef", 0);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// A second tap on the already selected member opens the rename dialog filled with its
		// current name; an empty answer leaves the name unchanged.
		DevicesListTest.tapChild(list, "Rule reef", 0);
		assertEquals("Rule member", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).getText().toString());
		AddDeviceTest.answer("");
		assertEquals("Rule member", list.getExpandableListAdapter().getChild(DevicesListTest.entry(list, "Rule reef"), 0));

		// a group is not moved into another; deleting it keeps its device, ungrouped
		DevicesListTest.tap(list, "Rule pond");
		devices.findViewById(R.id.tv_movetogroup).performClick();
		DevicesListTest.moveTo("Rule reef");
		assertEquals(View.VISIBLE, devices.findViewById(R.id.rl_bottom).getVisibility());
		assertEquals("Rule stray", list.getExpandableListAdapter().getChild(DevicesListTest.entry(list, "Rule pond"), 0));
		devices.findViewById(R.id.tv_editgroup).performClick();
		DevicesListTest.tap(list, "Rule pond");
		devices.findViewById(R.id.tv_deletegroup).performClick();
		AddDeviceTest.answer(null);
		assertTrue(DevicesListTest.entry(list, "Rule stray") >= 0);
	}
}
