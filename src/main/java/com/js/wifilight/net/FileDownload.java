/*
 * Downloads a firmware image over HTTP on a new background thread. It discards the first 32 bytes,
 * stores the rest in the application via setFirmwareBuffer, then signals the handler with
 * FIRMWAREDOWNLOAD. Non-200 responses and exceptions send no message, so the buffer should be read
 * only after that signal.
 */
package com.js.wifilight.net;

import android.os.Handler;

import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.DeviceState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownload {
	private static final String TAG = "WIFI";

	public static void downLoad(final String urlPath, final WifiLightApplication application, final Handler mHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL url = new URL(urlPath);

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(5 * 1000);
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();

						if (inputStream != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);

							byte[] buffer = new byte[32];

							// skip the 32-byte file header, which may take more than one read
							int skipped = 0, n;
							// Stops early if the stream ends or returns nothing before 32 bytes.
							// In that case the body loop below collects whatever remains.
							while (skipped < 32 && (n = inputStream.read(buffer, skipped, 32 - skipped)) > 0)
								skipped += n;


							int count = 0;
							buffer = new byte[1024];

							while ((count = inputStream.read(buffer)) != -1) {


								dos.write(buffer, 0, count);

							}

							dos.flush();

							application.setFirmwareBuffer(baos.toByteArray());


							dos.close();
						}

						// Sent for every 200 response, even when the stream was null and no buffer
						// was stored.
						mHandler.sendEmptyMessage(DeviceState.FIRMWAREDOWNLOAD);


					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

}
