/*
 * Drives the devices list screen against two LightStubProcess instances on loopback addresses,
 * with the app's AP address taken from the wifilight.ap.ip system property. The package-visible
 * static helpers find a top-level entry by name through the ExpandableListView adapter, read its
 * state label, and simulate taps on group rows, child rows and the move-to-group dialog. The
 * single test connects to A, switches to B, adds a group, moves A in and back out, renames A, and
 * deletes B. It then reloads devices from the database to check what persisted. tearDown undoes
 * the connections, processes, stored names and property.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.js.wifilight.bean.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 7: the devices list: states, groups, move, rename, delete, switch the active light. */
@RunWith(RobolectricTestRunner.class)
public class DevicesListTest {
	/**
	 * Each LightStubProcess is added as soon as it is built, so tearDown stops it even if an
	 * assertion fails later.
	 */
	private final List<LightStubProcess> lights = new ArrayList<LightStubProcess>();
	private WifiLightApplication app;

	@After
	public void tearDown() {
		// Disconnects both MACs before stopping the processes, then forgets every name the test
		// may have left behind: the original A, the renamed A2, B, and the group.
		AddDeviceTest.disconnect(app, "DE0003000301", "DE0003000302");
		for (LightStubProcess light : lights) {
			light.stop();
		}
		AddDeviceTest.forget(app, "List tank A", "List tank A2", "List tank B", "List reef");
		// Clears the AP address so it does not carry into later tests running in the same JVM.
		System.clearProperty("wifilight.ap.ip");
	}

	/** Position of the list's top-level entry with this name, -1 if none. */
	static int entry(ExpandableListView list, String name) {
		// Matches with String.equals against getGroup(i), so this works only while the adapter
		// returns each group's display name as a String; the first match wins on duplicates.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (name.equals(adapter.getGroup(i))) {
				return i;
			}
		}
		return -1;
	}

	static String state(ExpandableListView list, String name) {
		// Builds a fresh group view with no convertView instead of reading an on-screen row, so
		// the result does not depend on scrolling; the name must be present.
		View row = list.getExpandableListAdapter().getGroupView(entry(list, name), false, null, list);
		return ((TextView) row.findViewById(R.id.tv_state)).getText().toString();
	}

	static void tap(ExpandableListView list, String name) {
		int g = entry(list, name);
		View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
		// Passes the group's flat list position, derived from its packed position, and uses the
		// group index as id, as a real tap on that row would.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
	}

	static void tapChild(ExpandableListView list, String group, int child) {
		int g = entry(list, group);
		// Clicks the row's arrow before the child's flat position is computed, so that position is
		// read after whatever the arrow click changes.
		list.getExpandableListAdapter().getGroupView(g, false, null, list).findViewById(R.id.ll_arrow).performClick();
		View row = list.getExpandableListAdapter().getChildView(g, child, false, null, list);
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, child)), child);
	}

	static void moveTo(String group) {
		ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_groups);
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			if (group.equals(groups.getAdapter().getItem(i))) {
				groups.performItemClick(groups.getAdapter().getView(i, null, groups), i, i);
				return;
			}
		}
		// Fails with the group's name instead of returning quietly, so a missing dialog entry does
		// not pass as a move.
		throw new AssertionError("no group " + group);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void groupsMovesRenamesDeletesAndSwitches() throws Exception {
		LightStubProcess a = new LightStubProcess("127.0.3.1", "DE0003000301");
		lights.add(a);
		LightStubProcess b = new LightStubProcess("127.0.3.2", "DE0003000302");
		lights.add(b);
		System.setProperty("wifilight.ap.ip", "127.0.3.9");
		app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		AddDeviceTest.store(app, "List tank A", "DE0003000301", "127.0.3.1");
		AddDeviceTest.store(app, "List tank B", "DE0003000302", "127.0.3.2");
		// Marking A as the last device makes launch connect to A, which the next assertion checks
		// by MAC.
		Utils.saveLastDevice(app, "DE0003000301");
		Activity main = StartApp.launch(app);
		assertEquals("DE0003000301", ConnectionTest.awaitConnected(app, 200, 20000));

		click(main, R.id.img_left);
		Activity devices = AddDeviceTest.opened(main);
		ExpandableListView list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals("Connected", state(list, "List tank A"));
		assertEquals("Disconnected", state(list, "List tank B"));

		// tapping a light outside edit mode switches the app to it
		tap(list, "List tank B");
		assertTrue(devices.isFinishing());
		assertEquals("DE0003000302", ConnectionTest.awaitConnected(app, 200, 20000));
		b.waitFor("recv [RP]", 5000);
		// Switching is complete only once B has printed recv [RP] and A has printed disconnected;
		// the idle then lets the main screen update its name label.
		a.waitFor("disconnected", 5000);
		StartApp.idle(500);
		assertEquals("List tank B", StartApp.text(main, R.id.tv_devicename));
		assertTrue(Utils.isDeviceConnected(app.getDeviceByMac("DE0003000302").getState()));

		click(main, R.id.img_left);
		devices = AddDeviceTest.opened(main);
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals("Connected", state(list, "List tank B"));
		assertEquals("Disconnected", state(list, "List tank A"));
		click(devices, R.id.tv_addgroup);
		AddDeviceTest.answer("List reef");
		// The list view is fetched again after every change instead of reusing the earlier
		// reference.
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertTrue(entry(list, "List reef") >= 0);

		// edit mode: A into the group and back out
		click(devices, R.id.tv_editgroup);
		tap(list, "List tank A");
		click(devices, R.id.tv_movetogroup);
		moveTo("List reef");
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		// In edit mode a tap selects the entry rather than switching lights; once moved, A is no
		// longer top-level and is child 0 of the group.
		assertEquals(-1, entry(list, "List tank A"));
		assertEquals("List tank A", list.getExpandableListAdapter().getChild(entry(list, "List reef"), 0));
		click(devices, R.id.tv_editgroup);
		tapChild(list, "List reef", 0);
		click(devices, R.id.tv_movetogroup);
		moveTo("No group");
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(entry(list, "List reef")));
		assertTrue(entry(list, "List tank A") >= 0);

		// rename A: select, then tap it again
		click(devices, R.id.tv_editdone);
		click(devices, R.id.tv_editgroup);
		tap(list, "List tank A");
		tap(list, "List tank A");
		AddDeviceTest.answer("List tank A2");
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals(-1, entry(list, "List tank A"));
		assertTrue(entry(list, "List tank A2") >= 0);

		// delete the connected light B
		click(devices, R.id.tv_editdone);
		click(devices, R.id.tv_editgroup);
		tap(list, "List tank B");
		click(devices, R.id.tv_deletegroup);
		AddDeviceTest.answer(null);
		b.waitFor("recv [LD]", 5000);
		list = (ExpandableListView) devices.findViewById(R.id.expandable_listview);
		assertEquals(-1, entry(list, "List tank B"));
		// Only B, the light being deleted, may print [LD]; A must not.
		assertNull(a.find("[LD]"));

		// what the app loads from its database on the next start
		app.resetAvailableDevices();
		// Clearing the in-memory list and querying again shows the stored state: A keeps its new
		// name and groupId -1 after leaving the group, and B is gone.
		app.getDBAction().queryDevice(null);
		assertEquals("List tank A2", app.getDeviceByMac("DE0003000301").getName());
		assertEquals(-1, app.getDeviceByMac("DE0003000301").getGroupId());
		assertNull(app.getDeviceByMac("DE0003000302"));
		Device reef = null;
		for (Device d : app.getAvailableDevices()) {
			if ("List reef".equals(d.getName())) {
				reef = d;
			}
		}
		// The group is stored as a Device row with isGroup 1 and a non-empty MAC.
		assertEquals(1, reef.getIsGroup());
		assertFalse(reef.getMac().isEmpty());
	}
}
