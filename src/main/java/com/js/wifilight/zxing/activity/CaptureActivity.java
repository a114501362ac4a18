/*
 * Scans a QR code from the preview of camera 0 and returns its text to the caller. The camera is
 * opened on resume and released on pause, and the preview surface is attached on whichever happens
 * last, onResume or surfaceCreated. Each preview frame is requested one at a time and decoded in
 * full with ZXing. The first success, or a failure to open the camera, finishes the activity.
 */
package com.js.wifilight.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.js.wifilight.R;

import java.io.IOException;

/**
 * Scans a QR code with camera 0. Finishes with RESULT_OK and the extras result_type (1 decoded,
 * 2 failed) and result_string (the text).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "WIFI";
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opening on every resume pairs with the release in onPause, so the camera is never
			// held while this screen is in the background.
			camera = Camera.open(0);
			// null until the surface exists; surfaceCreated sets it then
			camera.setPreviewDisplay(surfaceHolder);
			// A one-shot callback delivers a single frame; onPreviewFrame asks for the next one
			// after each failed decode, so frames never queue up.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "open camera failed", e);
			// An open or preview failure ends the screen at once with type 2 and no text.
			finishWithResult(2, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Releasing frees the camera for other apps; clearing the field stops surfaceCreated
			// from using a released camera.
			camera.release();
			camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		// With the default NV21 preview format, the luminance plane is the first width*height
		// bytes of data, which is all PlanarYUVLuminanceSource reads.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame and the image is not mirrored, so a code anywhere in view
		// can be read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// The first frame that decodes ends the scan; result_type 1 marks success.
			finishWithResult(1, result.getText());
		} catch (Exception e) {
			// no code in this frame: ask for the next one
			reader.reset();
			// reset clears the reader's state from the failed attempt before the next frame
			// arrives.
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Success and failure both return RESULT_OK; only result_type tells them apart, and the text
	 * is null on failure.
	 */
	private void finishWithResult(int type, String text) {
		Intent intent = new Intent();
		intent.putExtra("result_type", type);
		intent.putExtra("result_string", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so that a later onResume can attach the preview to this surface.
		surfaceHolder = holder;
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume passes null, and the preview is attached again when the
		// surface is recreated.
		surfaceHolder = null;
	}
}
