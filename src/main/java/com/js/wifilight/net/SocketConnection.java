/*
 * Holds one TCP connection to a light on port 8089 and exposes its work as three Runnables that
 * callers run on their own threads. createRunnable connects, reports the connect, then stays in a
 * read loop that forwards each received chunk to the handler as JSON with mac and data.
 * sendRunnable takes one queued message per run and writes it with CRLF appended.
 * disconnectRunnable writes any messages still queued, then closes the socket. Connection state is
 * written into the Device as it changes.
 */
package com.js.wifilight.net;

import android.os.Handler;
import android.os.Message;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.common.ModeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
	private static final String TAG = "WIFI";
	/**
	 * Static, so setMode affects every connection constructed afterwards; an existing connection
	 * keeps the address chosen in its constructor.
	 */
	private static ModeEnum deviceMode = ModeEnum.MODE_STA;
	private String ip;
	private static final String AP_SERVER_IP = "192.168.4.1"; // AP模式下默认IP地址
	private static final int PORT = 8089;
	private Device device;
	
	private boolean isConnected = false;
	private Handler mHandler = null;
	private Socket socket = null;
	/**
	 * Set only by close; it ends the read loop and tells the IOException handler that the close
	 * was requested.
	 */
	private boolean isTerminated = false;
	private OutputStream os;
	private InputStream is;
	// one entry per send, so that sends made back to back each go out once, in order
	private ConcurrentLinkedQueue<String> sendMsgs = new ConcurrentLinkedQueue<String>();

	public SocketConnection(Device device) {
		this.device = device;
		if (device != null)
		{
			// state 1: connecting
			this.device.setState(DeviceState.CONNECTING);
			if (deviceMode == ModeEnum.MODE_AP)// AP模式下使用默认IP地址 (the property wifilight.ap.ip may point it elsewhere)
				ip = System.getProperty("wifilight.ap.ip", AP_SERVER_IP);
			else
				ip = device.getIp();
		}
	}

	/**
	 * These constructors leave device null; the ssid argument is not stored.
	 */
	public SocketConnection(String ip) {
		this.ip = ip;
	}

	public SocketConnection(String ssid, String ip) {
		this.ip = ip;
	}

	public SocketConnection(String ssid, String ip, Handler handler) {
		this.ip = ip;
		this.mHandler = handler;
	}

	public static void setMode(ModeEnum state) {
		deviceMode = state;
	}

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}
	
	public void setMsg(String msg) {
		sendMsgs.add(msg);
	}

	public boolean isConnected() {
		return this.isConnected;
	}

	/**
	 * Runs on a fresh thread, not on Sender's pool.
	 */
	public void send(String msg) {
		sendMsgs.add(msg);
		Thread t = new Thread(sendRunnable);
		t.start();
	}

	public void send(String msg, Handler handler) {
		sendMsgs.add(msg);
		this.mHandler = handler;
		Thread t = new Thread(sendRunnable);
		t.start();
	}

	/**
	 * Blocks in the read loop until the socket is closed or fails, so the running thread stays
	 * busy for the whole connection.
	 */
	public Runnable createRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (deviceMode == ModeEnum.MODE_AP) {
				} else {
				}
				socket = new Socket(ip, PORT);
				if (socket.isConnected()) {
					isConnected = true;
					// state 2: connected
					device.setState(DeviceState.CONNECTED);
					if (mHandler != null) {
						JSONObject jo = new JSONObject();
						try {
							jo.put("mac", device.getMac());
							Message msg = Message.obtain();
							// 2: device connected
							msg.what = DeviceState.CONNECTED;
							msg.obj = jo.toString();
							mHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					is = socket.getInputStream();
					byte[] buffer = new byte[1024];
					while (!isTerminated && !socket.isClosed() && !socket.isInputShutdown()) {
						// Blocks until bytes arrive; closing the socket from another thread makes
						// it throw.
						int count = is.read(buffer);
						if (count < 0) {
							// the light closed the connection: handled as a reset below
							throw new IOException("closed by the light");
						}
						if (count > 0) {
							// Decodes the whole 1024-byte buffer; trim strips the trailing zero
							// bytes and surrounding whitespace, so 5 received bytes give a
							// 5-character data value. The buffer is zeroed after each use.
							final String strRecv = new String(buffer);
							if (mHandler != null && !strRecv.isEmpty()) {
								JSONObject jo = new JSONObject();
								try {
									jo.put("mac", device.getMac());
									jo.put("data", strRecv.trim());
									Message msg = Message.obtain();
									// 12: data received from device
									msg.what = DeviceState.DATA_RECV;
									msg.obj = jo.toString();
									mHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							Arrays.fill(buffer, (byte) 0);
						}
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				isConnected = false;
				e.printStackTrace();
				// Dropped by the light, not by disconnectRunnable: close this end too and reset
				// the device state (0: disconnected).
				Socket s = socket;
				if (!isTerminated && s != null) {
					try {
						s.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					device.setState(DeviceState.DISCONNECT);
				}
			}
		}
	};

	public Runnable sendRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			try {
				// The message leaves the queue before the socket check, so a send made before
				// connecting is dropped, not kept for later.
				String msg = sendMsgs.poll();
				if (socket == null || !socket.isConnected()) {
					return;
				}
				// getBytes uses the platform default charset.
				byte[] outMsg = (msg + "\r\n").getBytes();
				os = socket.getOutputStream();
				os.write(outMsg);
				os.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	public Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Sends handed over before the disconnect go out first, under sendRunnable's lock, so
			// the socket is not closed before or during their write.
			synchronized (sendRunnable) {
				// Each run removes one message, so the loop ends once the queue is empty.
				while (!sendMsgs.isEmpty())
					sendRunnable.run();
				close();
			}
		}

		// The state is set only when a connected socket was closed; the finally block clears
		// socket and handler in every case, so later sends return early.
		private void close() {
			try {
				if (socket != null && socket.isConnected()) {
					isTerminated = true;
					socket.close();
					// state 0: disconnected
					device.setState(DeviceState.DISCONNECT);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				isConnected = false;
				socket = null;
				mHandler = null;
			}
		}
	};

	public void disconnect() {
		Thread t = new Thread(disconnectRunnable);
		t.start();
	}
}
