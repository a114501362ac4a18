package com.js.wifilight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.js.wifilight.service.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user does, on the Robolectric phone, against the light stand-in on
 * 127.0.0.1 (README: "Start the app"). Prints what the dashboard shows and writes
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The launcher activity from the manifest, built with its application; the host's part done. */
	static Activity launch(WifiLightApplication app) throws Exception {
		// Runs before the activity is built, so whatever phone Wi-Fi state
		// ConnectionTest.connectPhoneWifi sets up is already there when the activity's start-up
		// code runs.
		ConnectionTest.connectPhoneWifi(app);
		// The manifest decides which activity is launched; if it declares no launcher,
		// getLaunchIntentForPackage gives null and the next line throws NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and making it visible, as a
		// real launch would.
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Robolectric only records startService calls, so the service is built and started by hand
		// from the first recorded intent; any further recorded intents are not started.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			Robolectric.buildService(DeviceService.class, service).create().startCommand(0, 1);
		}
		return activity;
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every task that falls due, so
	 * postDelayed work inside that span executes.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView and NullPointerException if the
	 * activity has no such view.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		// Set before the light process and the app start so the app's AP address is the loopback
		// light.
		System.setProperty("wifilight.ap.ip", "127.0.0.1");
		LightStubProcess light = new LightStubProcess("127.0.0.1", "AABBCCDDEE01");
		try {
			WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
			Activity a = launch(app);
			String name = ConnectionTest.awaitConnected(app, 10, 30000);
			System.out.println("connected: " + name);
			// Two seconds of simulated time let posted updates fill the dashboard texts before
			// they are read.
			idle(2000);
			System.out.println("device: " + text(a, R.id.tv_devicename));
			System.out.println("clock: " + text(a, R.id.txt_time));
			// ids and channels are parallel arrays in the same order; adding a channel means
			// adding to both.
			int[] ids = { R.id.txt_uv_percent, R.id.txt_db_percent, R.id.txt_b_percent, R.id.txt_g_percent,
					R.id.txt_dr_percent, R.id.txt_cw_percent };
			String[] channels = { "UV", "DB", "B", "G", "DR", "CW" };
			for (int i = 0; i < ids.length; i++) {
				System.out.println(channels[i] + ": " + text(a, ids[i]));
			}
			View root = a.getWindow().getDecorView();
			// createBitmap throws IllegalArgumentException if layout left the decor view at zero
			// width or height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// Relative to the working directory; FileOutputStream throws FileNotFoundException if
			// target does not exist.
			File png = new File("target/app-start.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen: " + png.getAbsolutePath());
		} finally {
			// Runs even when a step above throws, so the light process never outlives the test.
			light.stop();
			System.clearProperty("wifilight.ap.ip");
		}
	}
}
