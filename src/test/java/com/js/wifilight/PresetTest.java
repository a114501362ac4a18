/*
 * Checks the presets screen end to end against a light process. The list shows the five defaults
 * and the stored presets, and applying one sends it to the light and stores it as the day's
 * schedule. The day can be saved as a favourite that is renamed, exported as a QR image and
 * deleted. With no light connected, applying only shows a toast. openPresets pauses main, and the
 * test resumes it through controller before reading the Control tab.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.js.wifilight.bean.Preset;
import com.js.wifilight.view.activity.PresetActivity;
import com.js.wifilight.widget.TimeLineView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 5: the presets screen from the Control tab, against the light stand-in on 127.0.4.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetTest {
	private LightStubProcess light;

	@After
	public void tearDown() {
		if (light != null) {
			light.stop();
		}
		System.clearProperty("wifilight.ap.ip");
	}

	/** The host's lifecycle calls for an activity StartApp.launch built. */
	static ActivityController<?> controller(Activity a) {
		// Reads the private controller field of the activity's shadow, so main can be paused,
		// resumed or stopped as a host would.
		return ReflectionHelpers.getField(shadowOf(a), "controller");
	}

	/** Control tab, presets button; the host shows the started PresetActivity over the paused main screen. */
	static Activity openPresets(Activity main) {
		main.findViewById(R.id.rl_control).performClick();
		StartApp.idle(100);
		main.findViewById(R.id.ll_preset).performClick();
		// Robolectric only records the started intent; it is checked here and built with setup.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PresetActivity.class.getName(), intent.getComponent().getClassName());
		controller(main).pause();
		return Robolectric.buildActivity(PresetActivity.class, intent).setup().get();
	}

	static ListView list(Activity presets) {
		return (ListView) presets.findViewById(R.id.list);
	}

	static String shownName(Activity presets, int position) {
		View row = list(presets).getAdapter().getView(position, null, list(presets));
		return ((TextView) row.findViewById(R.id.txt_name)).getText().toString();
	}

	static void tapRow(Activity presets, int position) {
		list(presets).performItemClick(null, position, position);
	}

	/** OK on the latest dialog, after typing text into its field when text is not null. */
	static void clickOk(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.et_content)).setText(text);
		}
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void presetReplacesTheDayIsEditedAndSavedAsQrCode() throws Exception {
		System.setProperty("wifilight.ap.ip", "127.0.4.1");
		light = new LightStubProcess("127.0.4.1", "AABBCC040401");
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		// Granted before launch so that saving the QR image later can write its file.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity main = StartApp.launch(app);
		assertEquals("1234567890AB", ConnectionTest.awaitConnected(app, 10, 30000));

		// the five defaults first, then every stored preset
		Activity presets = openPresets(main);
		// The stored list, queried with no filter, already holds the defaults, so its size equals
		// the adapter count.
		ArrayList<Preset> stored = app.getDBAction().queryPreset(null);
		assertEquals(stored.size(), list(presets).getAdapter().getCount());
		String[] defaults = { "SPS", "LPS", "FOT", "Planted", "Reef tank" };
		for (int i = 0; i < defaults.length; i++) {
			assertEquals(defaults[i], shownName(presets, i));
		}
		// Index 1 is LPS, whose six time points become the six timeline marks checked below.
		String lps = stored.get(1).getContent();
		assertEquals("{480,0,0,0,0,0,0},{560,1,1,1,0,0,0},{720,100,50,30,0,0,0},{1020,50,100,30,0,0,0},{1200,1,1,1,0,0,0},{1260,0,0,0,0,0,0}", lps);

		// tap LPS, OK: sent, the screen closes, the Control tab shows its six marks, stored for the light
		tapRow(presets, 1);
		clickOk(null);
		// The light prints what it received followed by its reply; the preset's points arrive
		// unchanged under mode 1.
		light.waitFor("recv [LS,1," + lps + "]  -> [LS,1]", 10000);
		assertTrue(presets.isFinishing());
		controller(main).resume();
		assertEquals(6, ((TimeLineView) main.findViewById(R.id.timeline)).getTotalMarkPoints());
		// Clearing the in-memory schedules and reloading them from the database makes the check
		// read what was stored rather than what is cached.
		app.getProfile().getAutoSchedules().clear();
		app.getDBAction().querySchedules();
		assertEquals(lps, Utils.assambleSchedulesInfo(app, 1));

		// favourite of the day, listed after the defaults; edit mode: select, rename, QR code, delete
		main.findViewById(R.id.ll_favor).performClick();
		// The favourite takes the current day, LPS, and is listed last when the screen is opened
		// again.
		clickOk("Fav 0401");
		presets = openPresets(main);
		int fav = list(presets).getAdapter().getCount() - 1;
		assertEquals("Fav 0401", shownName(presets, fav));
		// a tap, overwrite cancelled: in edit mode delete has nothing selected
		tapRow(presets, fav);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		presets.findViewById(R.id.txt_right).performClick();
		assertEquals(View.VISIBLE, presets.findViewById(R.id.ll_bottom).getVisibility());
		presets.findViewById(R.id.tv_delete).performClick();
		// The unchanged count shows that the cancelled tap left the row unselected.
		assertEquals(fav + 1, list(presets).getAdapter().getCount());
		// In edit mode the first tap selects the row and the second opens the rename dialog;
		// renaming keeps the stored points.
		tapRow(presets, fav);
		tapRow(presets, fav);
		clickOk("Fav 0401 day");
		assertEquals("Fav 0401 day", shownName(presets, fav));
		assertEquals(lps, app.getDBAction().queryOnePreset("Fav 0401 day").getContent());

		presets.findViewById(R.id.img_qrcode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		// The save toast's text is the path of the written JPEG. Its pixels are decoded and read
		// with the QR reader, and the text must equal the LPS points.
		File jpeg = new File(ShadowToast.getTextOfLatestToast());
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
		assertEquals(lps, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

		// The renamed favourite is still selected, so delete now removes it from the list and from
		// the database.
		presets.findViewById(R.id.tv_delete).performClick();
		assertEquals(fav, list(presets).getAdapter().getCount());
		assertNull(app.getDBAction().queryOnePreset("Fav 0401 day"));

		// the app left and started again where no light answers: a tap only says so
		controller(main).stop().destroy();
		System.setProperty("wifilight.ap.ip", "127.0.4.9");
		main = StartApp.launch(app);
		StartApp.idle(2000);
		presets = openPresets(main);
		tapRow(presets, 0);
		clickOk(null);
		assertEquals("No light connected", ShadowToast.getTextOfLatestToast());
		assertTrue(presets.isFinishing());
		// The pause gives the still-running first light time to receive a stray message. None with
		// the SPS points may arrive, and the stored day stays LPS.
		Thread.sleep(500);
		assertNull(light.find("[LS,1," + stored.get(0).getContent()));
		app.getProfile().getAutoSchedules().clear();
		app.getDBAction().querySchedules();
		assertEquals(lps, Utils.assambleSchedulesInfo(app, 1));
	}
}
