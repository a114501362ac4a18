/*
 * Drives the firmware-upgrade screen end to end. Each test starts the python cloud process and a
 * LightStubProcess, stores the light in the database, launches the app through StartApp.launch and
 * opens UpgradeActivity from Settings. A reader thread copies the cloud's output into cloudLines,
 * and cloudPrinted polls that list while idling the main looper. The tests then check the cloud's
 * HTTP access lines, the light's log, the screen texts and the bytes that arrived. tearDown stops
 * both processes and clears the AP property whether the test passed or not.
 */
package com.js.wifilight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.js.wifilight.bean.Device;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.view.activity.UpgradeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: Settings -> firmware upgrade against the cloud stand-in (stubs/cloud.py) and the light stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * Set by openUpgrade and kept here so tearDown can stop the process after a failed assertion.
	 */
	private LightStubProcess light;
	private Process cloud;
	/**
	 * Written by the reader thread and read by the test thread; the adds in the reader, the scan
	 * in cloudPrinted and the firmware.bin check all hold the list's own lock.
	 */
	private final List<String> cloudLines = new ArrayList<String>();

	/**
	 * Runs after every test, also after a failure, so no cloud or light process is left listening
	 * for the next test.
	 */
	@After
	public void tearDown() {
		if (light != null) {
			light.stop();
		}
		stopCloud();
		System.clearProperty("wifilight.ap.ip");
	}

	/** Starts the cloud stand-in over the folder (null: stubs/cloud) and waits until it listens. */
	private void startCloud(String folder) throws Exception {
		// Relative path: python3 must be on the PATH and the working directory must be the project
		// root; the folder, when given, becomes the script's extra argument.
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/cloud.py"));
		if (folder != null) {
			cmd.add(folder);
		}
		// Merging stderr into stdout lets one reader see every line and keeps the process from
		// blocking on a full, unread stderr pipe.
		cloud = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(cloud.getInputStream()));
		// Drains the output for the life of the process, echoing each line with a "cloud| "
		// prefix; readLine returning null or throwing ends the thread when the process exits.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = r.readLine()) != null) {
						System.out.println("cloud| " + line);
						synchronized (cloudLines) {
							cloudLines.add(line);
						}
					}
				} catch (Exception e) {
					// the process ended
				}
			}
		}).start();
		// Requests are only sent once the server has printed "listening"; after 10 s an
		// AssertionError ends the test.
		cloudPrinted("listening", 10000);
	}

	private void stopCloud() {
		if (cloud != null) {
			// Kills the process and waits for it to exit, so its listening socket is gone before
			// startCloud runs again.
			cloud.destroyForcibly();
			try {
				cloud.waitFor();
			} catch (InterruptedException e) {
				// stopped anyway
			}
			// Cleared so the call from tearDown does nothing after a test has already stopped the
			// cloud.
			cloud = null;
		}
	}

	/** Runs the main looper until the cloud printed a line holding text. */
	private void cloudPrinted(String text, long timeoutMs) throws Exception {
		// The deadline is wall-clock time, while each round also advances the looper by 100 ms of
		// simulated time; the 10 ms sleep lets the reader thread and the app's network threads
		// make real progress.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			synchronized (cloudLines) {
				for (String line : cloudLines) {
					if (line.contains(text)) {
						return;
					}
				}
			}
			StartApp.idle(100);
			Thread.sleep(10);
		}
		// The message lists every line seen, so a failure shows what the cloud printed instead.
		throw new AssertionError("the cloud did not print \"" + text + "\": " + cloudLines);
	}

	/** Runs the main looper until the view shows text. */
	private static void awaitText(Activity a, int id, String text) throws Exception {
		// Same idle-and-sleep rhythm with a fixed 10 s limit; the assertEquals after the loop
		// turns a timeout into a readable mismatch.
		long end = System.currentTimeMillis() + 10000;
		while (!StartApp.text(a, id).equals(text) && System.currentTimeMillis() < end) {
			StartApp.idle(100);
			Thread.sleep(10);
		}
		assertEquals(text, StartApp.text(a, id));
	}

	/** The app started as the user does, connected in STA mode to the stored light; Settings -> firmware upgrade. */
	private Activity openUpgrade(WifiLightApplication app, String address, String mac, String... lightOptions) throws Exception {
		// lightOptions go to the light process, such as the -D settings for its version and output
		// file.
		light = new LightStubProcess(address, mac, lightOptions);
		// nothing listens at the AP address, so the stored light is connected in STA mode
		System.setProperty("wifilight.ap.ip", "127.0.5.9");
		// The device stored and remembered as the last one here is the light the app connects to
		// on launch.
		Device stored = new Device();
		stored.setName("Upgrade " + mac);
		stored.setMac(mac);
		stored.setIp(address);
		new DBAction(app, app).insertDevice(stored);
		Utils.saveLastDevice(app, mac);
		Activity main = StartApp.launch(app);
		// Here awaitConnected is expected to return the light's mac.
		assertEquals(mac, ConnectionTest.awaitConnected(app, 200, 20000));
		// Two clicks: Settings, then its firmware-upgrade item.
		main.findViewById(R.id.rl_settings).performClick();
		main.findViewById(R.id.ll_firewareupgrade).performClick();
		// Robolectric records the started activity instead of opening it, so the test builds
		// UpgradeActivity from that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
	}

	@Test
	public void upgradesTheLightWithTheCloudsFirmware() throws Exception {
		startCloud(null);
		// The light writes the image it receives to this file through -Dlight.upgrade.out, so it
		// can be compared below.
		File out = File.createTempFile("upgrade", ".bin");
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		Activity a = openUpgrade(app, "127.0.5.1", "AABBCC050101", "-Dlight.upgrade.out=" + out.getAbsolutePath());
		// The light reports version 1.0.0 unless told otherwise, hence V1.0.0.
		assertEquals("Current version V1.0.0", StartApp.text(a, R.id.tv_filename));

		// The first click only checks the version: the cloud log must show micmol.json served with
		// status 200.
		a.findViewById(R.id.btn_upgrade).performClick();
		cloudPrinted("GET /iot/micmol.json HTTP/1.1\" 200", 10000);
		// The cloud's folder offers 1.0.1, newer than 1.0.0, so the screen offers the upgrade and
		// the button turns into "Upgrade now".
		awaitText(a, R.id.tv_filename, "New version V1.0.1");
		assertEquals("Upgrade now", StartApp.text(a, R.id.btn_upgrade));

		// Granted before the second click, which starts the download.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.findViewById(R.id.btn_upgrade).performClick();
		// The second click opens a confirmation dialog; its OK button starts the download and
		// transfer.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The activity finishing marks the end of the upgrade; up to 60 s are allowed.
		long end = System.currentTimeMillis() + 60000;
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			StartApp.idle(100);
			Thread.sleep(10);
		}
		// These checks follow the flow: the firmware download, the UPGRADE command answered, the
		// command connection closing, the YModem header with name and size, and the empty block 0
		// that ends the batch.
		cloudPrinted("GET /iot/firmware.bin HTTP/1.1\" 200", 1000);
		light.waitFor("recv [UPGRADE]  -> [UPGRADE]", 1000);
		light.waitFor("disconnected", 1000);
		light.waitFor("upgrade: file firmware.bin size 5000", 1000);
		light.waitFor("upgrade: batch ended", 5000);
		byte[] file = Files.readAllBytes(new File("stubs/cloud/iot/firmware.bin").toPath());
		// The first 32 bytes of the cloud file are not part of the image that must reach the
		// light; "size 5000" above thus means a 5032-byte file.
		byte[] image = Arrays.copyOfRange(file, 32, file.length);
		assertArrayEquals(image, app.getFirmwareBuffer());
		assertArrayEquals(image, Files.readAllBytes(out.toPath()));
		assertEquals("Progress 100%", StartApp.text(a, R.id.txt_progress));
		assertEquals(100, ((SeekBar) a.findViewById(R.id.sk_upgrade)).getProgress());
		assertTrue(a.isFinishing());
		// After finishing, the screen restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		out.delete();
	}

	@Test
	public void sameVersionOrCloudErrorDownloadsNothing() throws Exception {
		// An empty folder makes the cloud answer 404 for micmol.json.
		File empty = Files.createTempDirectory("cloud").toFile();
		startCloud(empty.getAbsolutePath());
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// Version 1.0.1 equals what the default cloud folder offers, for the second half of the
		// test.
		Activity a = openUpgrade(app, "127.0.5.2", "AABBCC050202", "-Dlight.version=1.0.1");
		assertEquals("Current version V1.0.1", StartApp.text(a, R.id.tv_filename));

		// the cloud answers 404: nothing changes
		a.findViewById(R.id.btn_upgrade).performClick();
		cloudPrinted("GET /iot/micmol.json HTTP/1.1\" 404", 10000);
		// No text changes in the 404 case, so the test waits half a second of real time, idles
		// once, and checks that nothing moved.
		Thread.sleep(500);
		StartApp.idle(100);
		assertEquals("Current version V1.0.1", StartApp.text(a, R.id.tv_filename));
		assertEquals("Check version", StartApp.text(a, R.id.btn_upgrade));

		// the cloud offers the light's own version: the button says so, nothing is downloaded
		stopCloud();
		// Without clearing, startCloud would match "listening" from the previous cloud at once and
		// send before the new one listens.
		cloudLines.clear();
		startCloud(null);
		a.findViewById(R.id.btn_upgrade).performClick();
		cloudPrinted("GET /iot/micmol.json HTTP/1.1\" 200", 10000);
		awaitText(a, R.id.tv_filename, "Latest version V1.0.1");
		assertEquals("Check version", StartApp.text(a, R.id.btn_upgrade));
		// Checks that nothing was downloaded: no firmware.bin request, no firmware buffer, no
		// UPGRADE command at the light.
		synchronized (cloudLines) {
			assertFalse(cloudLines.toString(), cloudLines.toString().contains("firmware.bin"));
		}
		assertNull(app.getFirmwareBuffer());
		assertNull(light.find("UPGRADE"));
	}

	@Test
	public void failedDownloadOrTransferFreesTheScreen() throws Exception {
		// the cloud's firmware file is empty
		File folder = Files.createTempDirectory("cloud").toFile();
		File image = new File(folder, "iot/image.bin");
		image.getParentFile().mkdirs();
		Files.write(new File(folder, "iot/micmol.json").toPath(),
				"{\"ver\":\"1.0.1\",\"url\":\"http://cloud.example/iot/image.bin\"}".getBytes());
		// A 0-byte image, shorter even than the 32-byte head, must make the download fail and
		// bring the button back.
		Files.write(image.toPath(), new byte[0]);
		startCloud(folder.getAbsolutePath());
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		Activity a = openUpgrade(app, "127.0.5.3", "AABBCC050303");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.findViewById(R.id.btn_upgrade).performClick();
		awaitText(a, R.id.tv_filename, "New version V1.0.1");
		a.findViewById(R.id.btn_upgrade).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		cloudPrinted("GET /iot/image.bin HTTP/1.1\" 200", 10000);
		awaitText(a, R.id.btn_upgrade, "Upgrade now");

		// a 4 MB image; the light goes away during the transfer
		Files.write(image.toPath(), new byte[32 + 4 * 1024 * 1024]);
		a.findViewById(R.id.btn_upgrade).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 s for the light to log the YModem header, meaning the transfer has begun,
		// before killing it.
		while (light.find("upgrade: file") == null && System.currentTimeMillis() < end) {
			StartApp.idle(100);
			Thread.sleep(10);
		}
		light.stop();
		// After the lost transfer the button returns to "Upgrade now", and img_left still finishes
		// the activity.
		awaitText(a, R.id.btn_upgrade, "Upgrade now");
		a.findViewById(R.id.img_left).performClick();
		assertTrue(a.isFinishing());
	}
}
