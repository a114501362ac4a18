/*
 * Runs on its own thread to send one registration request for a device to a fixed TCP server and
 * pass a reply notice to a Handler. The constructor builds the JSON body once. run() then
 * connects, writes an 8-byte length header followed by the body, and reads at most once before
 * closing the socket.
 */
package com.js.wifilight.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.js.wifilight.Utils;
import com.js.wifilight.bean.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class AuthSocket extends Thread {

	private static final String TAG = "WIFI";

	private static final String AP_SERVER_IP = "cloud.example"; 
	private static final int PORT = 18866; 

	private Device device; 

	private Handler mHandler = null;

	private String sendMsg;
	private Context mContext;
	
	private Socket socket = null;
	private InputStream is;
	private OutputStream os;
	
	private boolean isTerminated = false;

	public AuthSocket(Context mContext, Device device, Handler handler) {
		this.mContext = mContext;
		this.device = device;
		this.mHandler = handler;

		assembleMsg();
	}

	/**
	 * Builds {"cmd":1020,"msg":{chipid,ver,model}} into sendMsg. If anything throws, sendMsg stays
	 * empty, and run() still sends an all-zero header with no body.
	 */
	private void assembleMsg() {
		sendMsg = "";
		try {
			JSONObject msgObj = new JSONObject();

			msgObj.put("cmd", 1020);

			JSONObject contentObj = new JSONObject();


			contentObj.put("chipid", device.getMac());

			String version = Utils.getAppVersionName(mContext);
			contentObj.put("ver", version);

			contentObj.put("model", "smartLEDLight-android");


			msgObj.put("msg", contentObj);
			sendMsg = msgObj.toString();
		} catch (Exception e1) {
		}

	}

	@Override
	public void run() {
		try {
			socket = new Socket(AP_SERVER_IP, PORT);

			if (socket.isConnected()) {
				// getBytes uses the platform default charset, so buf.length counts encoded bytes
				// rather than characters.
				byte[] buf = sendMsg.getBytes();
				// 8-byte header: payload length (little-endian), then four zero bytes
				byte[] head = new byte[8];
				// Example: a 300-byte body (0x12C) gives header bytes 0x2C, 0x01, 0, 0.
				head[0] = (byte) (buf.length & 0xff);
				head[1] = (byte) ((buf.length >> 8) & 0xff);
				head[2] = (byte) ((buf.length >> 16) & 0xff);
				head[3] = (byte) ((buf.length >> 24) & 0xff);
				head[4] = (byte) 0;
				head[5] = (byte) 0;
				head[6] = (byte) 0;
				head[7] = (byte) 0;

				os = socket.getOutputStream();
				os.write(head);
				os.write(buf);
				os.flush();


				is = socket.getInputStream();
				byte[] buffer = new byte[256];
				// The body of this loop runs once. After a single read it sets isTerminated and
				// closes the socket, so only the first chunk of up to 256 bytes is ever handled.
				while (!isTerminated && !socket.isClosed() && !socket.isInputShutdown()) {
					int index = is.read(buffer);
					if (index == -1) {
						break;
					}
					if (index > 0) {
						String recvText = new String(buffer);
						// Any read that returns bytes posts message 12, whose obj is the string
						// form of dataObj.
						if (mHandler != null && !recvText.isEmpty()) {
							JSONObject dataObj = new JSONObject();
							try {
								Message message = Message.obtain();
								message.what = 12;
								message.obj = dataObj.toString();
								mHandler.sendMessage(message);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
					isTerminated = true;
					socket.close();
				}
			}
		} catch (UnknownHostException e) {
			// Connection and I/O failures are only printed, and no message reaches the handler.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
