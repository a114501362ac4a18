/*
 * Fetches a fixed JSON resource with GET on its own thread and delivers the body, or an error JSON
 * string, to the handler as message 100. run() first opens the connection and checks the status,
 * then in a second phase reads the whole stream into memory. A failure in either phase replaces
 * the result with the error JSON. The constructor only stores the handler, and all network work
 * happens once the thread starts.
 */
package com.js.wifilight.net;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest extends Thread {

	private static final String TAG = "WIFI";

	public static final String SERVER_DOMAIN = "http://cloud.example";

	private static final int GET_REQUEST = 1;
	private static final int POST_REQUEST = 2;

	private Handler mHandler;
	private int reqId;
	private String postData;

	public HttpRequest(Handler handler) {
		this.mHandler = handler;

	}

	@Override
	public void run() {

		boolean isSuccess = true;
		String result = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			URL url = new URL("http://cloud.example/iot/micmol.json");
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(3000);
			connection.setDoInput(true);
			// no request body: with output enabled the client would send the GET as a POST
			connection.setDoOutput(false);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);

			// Only status 200 counts as success. Any other code skips the read and sends the error
			// JSON.
			if (connection.getResponseCode() == 200) {
				inputStream = connection.getInputStream();
			} else {
				isSuccess = false;
				result = generateErrorMsg();
			}
		} catch (Exception e) {
			e.printStackTrace();
			connection.disconnect();
			isSuccess = false;
			result = generateErrorMsg();
		}

		if (isSuccess) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[1024];
				int len;
				while ((len = inputStream.read(b)) != -1) {
					baos.write(b, 0, len);
				}
				// Decodes the collected bytes with the platform default charset.
				result = baos.toString();
				baos.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = generateErrorMsg();
				try {
					baos.close();
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} finally {
				connection.disconnect();
			}
		} else {
			connection.disconnect();
		}
		// Both the success and error paths end here, sending one message 100 whose obj is either
		// the response text or the error JSON.
		Message msg = Message.obtain();
		msg.what = 100;
		msg.obj = result;
		mHandler.sendMessage(msg);
	}

	/**
	 * Returns a fixed JSON object, so the handler gets a parseable JSON string on failure as well.
	 */
	private String generateErrorMsg() {

		return "{\"ret\":\"error\"}";
	}
}
