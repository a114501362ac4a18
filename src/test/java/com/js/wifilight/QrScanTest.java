/*
 * Checks scanning a schedule QR code from the title bar. The first tap only asks for the camera
 * permission, and the second opens the scanner. The scanner's camera is fed synthetic preview
 * frames until it finishes with the decoded text. That result goes back to main, is confirmed,
 * sent to a light process and shown on the Control tab; a result marked as failed must show a
 * toast and no dialog.
 */
package com.js.wifilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.js.wifilight.widget.TimeLineView;
import com.js.wifilight.zxing.activity.CaptureActivity;
import com.js.wifilight.zxing.activity.CodeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job 11: scanning a schedule's QR code from the title bar, against the light stand-in on 127.0.4.2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
	/**
	 * Four time points, hence four timeline marks once applied.
	 */
	static final String SCHEDULE = "{420,0,0,0,0,0,0},{600,40,50,60,10,10,20},{900,90,80,70,30,30,50},{1290,0,0,0,0,0,0}";
	private LightStubProcess light;

	@After
	public void tearDown() {
		if (light != null) {
			light.stop();
		}
		System.clearProperty("wifilight.ap.ip");
	}

	/** The camera's 640x480 NV21 preview frame of an image: its luminance, then neutral colour. */
	static byte[] frame(Bitmap image) {
		// NV21 is a 640x480 luminance plane followed by interleaved chroma at quarter size, 460800
		// bytes in all. 128 means zero chroma, so only the luminance written below carries the
		// image.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				int c = image.getPixel(x, y);
				// The 0.299/0.587/0.114 luminance weights are scaled by 256 (77 + 150 + 29 = 256)
				// and shifted back, so white gives 255 and black gives 0.
				nv21[y * 640 + x] = (byte) ((77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8);
			}
		}
		return nv21;
	}

	@Test
	public void scannedScheduleReplacesTheDayAndIsSent() throws Exception {
		System.setProperty("wifilight.ap.ip", "127.0.4.2");
		light = new LightStubProcess("127.0.4.2", "AABBCC040402");
		WifiLightApplication app = (WifiLightApplication) RuntimeEnvironment.getApplication();
		Activity main = StartApp.launch(app);
		assertEquals("1234567890AB", ConnectionTest.awaitConnected(app, 10, 30000));

		// the camera permission is asked first; the host grants it, the next tap opens the scanner
		main.findViewById(R.id.img_right).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The scanner can open a camera only once camera id 0 is registered with the shadow.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		main.findViewById(R.id.img_right).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// The scanner's private camera field is read so its preview size can match the 640x480
		// frames.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(640, 480);
		camera.setParameters(parameters);

		// a frame without a code keeps scanning; the next frame holds the code
		shadowOf(camera).invokePreviewCallback(frame(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(CodeUtils.createImage(SCHEDULE, 640, 480, null)));
		assertTrue(capture.isFinishing());
		Intent result = shadowOf(capture).getResultIntent();
		// result_type 1 marks success and carries the text as result_string; type 2, used below,
		// marks a failed scan.
		assertEquals(1, result.getIntExtra("result_type", 0));
		assertEquals(SCHEDULE, result.getStringExtra("result_string"));

		// back in the app: confirm, OK; the light gets the day, the Control tab shows its four marks
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		light.waitFor("recv [LS,1," + SCHEDULE + "]  -> [LS,1]", 10000);
		main.findViewById(R.id.rl_control).performClick();
		StartApp.idle(100);
		assertEquals(4, ((TimeLineView) main.findViewById(R.id.timeline)).getTotalMarkPoints());
		assertEquals(SCHEDULE, Utils.assambleSchedulesInfo(app, 1));

		// a failed scan: the app says so and asks nothing
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
		assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
		// getLatestDialog still returns the confirm dialog closed by OK above, so its not showing
		// proves no new dialog opened.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
