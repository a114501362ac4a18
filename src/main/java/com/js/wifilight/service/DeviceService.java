/*
 * Android service that connects to the LED device and keeps the connection alive. onStartCommand
 * builds the shared protocol, database and sender objects, registers a receiver for device-bind
 * broadcasts and starts an AP-mode attempt. mHandler works as a state machine keyed on msg.what,
 * and each message's obj is a JSON string with a "mac" and an optional "data" field. A connection
 * request waits for Wi-Fi and dials the device, with a fallback to STA mode or a retry queued
 * behind it. Replies then walk the device through handshake, time update, temperature, version and
 * profile steps into periodic heartbeats, with progress held in each Device's state.
 */
package com.js.wifilight.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.common.ActionEnum;
import com.js.wifilight.common.ModeEnum;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.net.Sender;
import com.js.wifilight.net.SocketConnection;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class DeviceService extends Service {
	private static final String TAG = "WIFI";
	private WifiLightApplication app;
	private Protocol protocol;
	private Context mContext;
	private DBAction dbAction;
	private Profile profile;
	/**
	 * Makes sure the stored devices are loaded from the database at most once per service
	 * instance, however many times STA mode is entered.
	 */
	private boolean isDataLoaded = false;
	private Sender mSender = null;
	/**
	 * Decides which branch the CONNECTING case takes: a quick switch to STA in AP mode, or a
	 * delayed retry in STA mode.
	 */
	private boolean apMode = true;
	private boolean tryingAPConnect = true;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns before any setup, so in this case mContext stays null and no receiver is
		// registered.
		if (Utils.readInvalidDevice(this) == 1) {
			return 0;
		}

		app = (WifiLightApplication) getApplication();
		mContext = this;

		protocol = new Protocol(app);
		protocol.setContext(this);

		profile = new Profile();
		app.setProfile(profile);

		// Reuses the DBAction the application already holds, so the service and other components
		// share one instance.
		dbAction = app.getDBAction();
		if (dbAction == null) {
			dbAction = new DBAction(this, app);
			app.setDBAction(dbAction);
		}

		if (mSender == null) {
			mSender = new Sender(app, this);
			app.setSender(mSender);
		}

		initFilter();

		// The AP attempt always comes first; STA mode is entered only when the CONNECT_MODE_SWITCH
		// message queued by the CONNECTING case fires.
		connectByAPMode();

		return super.onStartCommand(intent, flags, startId);
	}

	private void initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.BROADCAST_DEVICE_BIND);
		mContext.registerReceiver(mReceiver, filter);
	}

	private void connectByAPMode() {
		Log.d(TAG, "enter into AP mode");
		app.setAPMode(true);
		app.setTryingAPConnect(true);
		apMode = true;
		// Placeholder entry for the device's own access point; it starts in DISCONNECT because the
		// CONNECTING case dials only devices in that state.
		Device d = new Device();

		d.setName("SmartLEDLight");
		d.setMac(Constants.DEVICE_AP_MAC);
		d.setIsGroup(Constants.IS_DEVICE);
		d.setGroupId(Constants.DEVICE_NOT_INGROUP);
		d.setState(DeviceState.DISCONNECT);
		app.addAvailableDevice(d);

		// The request is posted only if packageDeviceMsg builds a message for this MAC.
		Message m = Utils.packageDeviceMsg(app, d.getMac(), DeviceState.CONNECTING,
				null);
		if (m != null) {
			mHandler.sendMessage(m);
		}
	}

	private void connectBySTAMode() {
		String lastDevice = Utils.readLastDevice(mContext);
		// On the first entry the available list is cleared and refilled from the database, and
		// every entry is marked disconnected so it can be dialed.
		if (!isDataLoaded) {
			isDataLoaded = true;

			app.resetAvailableDevices();

			// load the devices stored in the database
			dbAction.queryDevice(null);
			app.disconnectAailableDevices();
		}
		app.setAPMode(false);
		app.setTryingAPConnect(false);
		apMode = false;
		// When no last device is saved, the first available device is used. With an empty list, a
		// devices-update broadcast is sent instead, lastDevice stays empty and the lookup below
		// finds nothing to post.
		if (lastDevice == null || lastDevice.isEmpty()) {
			ArrayList<Device> devices = app.getAvailableDevices();
			if (devices != null && devices.size() > 0) {
				Device d = devices.get(0);
				if (d != null) {
					lastDevice = d.getMac();
				}

			} else {
				Log.d(TAG, "enter into STA mode");
				Intent finishIntent = new Intent(Constants.BROADCAST_DEVICES_UPDATE);
				mContext.sendBroadcast(finishIntent);
			}
		}

		Message m = Utils.packageDeviceMsg(app, lastDevice, DeviceState.CONNECTING,
				null);
		// Needs both a built message and a known device, so a stale saved MAC that is no longer in
		// the list starts nothing.
		if (m != null && app.getDeviceByMac(lastDevice) != null) {
			mHandler.sendMessage(m);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mContext is set and the receiver registered only past the invalid-device check
		if (mContext != null)
			mContext.unregisterReceiver(mReceiver);
		// Only pending heartbeats are cancelled here.
		mHandler.removeMessages(DeviceState.HEATBEAT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * True only when Wi-Fi is enabled and the Wi-Fi network reports itself connected.
	 */
	private boolean isWifiConnected() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return netInfo.isConnected();
		}
		return false;
	}

	private boolean checkAPMode() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			String name = netInfo.getExtraInfo();
			if (name != null && !name.isEmpty()
					&& name.equals("\"SmartLEDLight\"")) {
				return true;
			}
		}
		return false;
	}

	private void tryConnectDevice(Device d) {
		if (mSender != null) {
			// mHandler is passed so the sender can post its results back into the state machine
			// below.
			mSender.execute(d, ActionEnum.CREATE, null, mHandler);
		}
	}

	/**
	 * On a bind broadcast the named device is reset to DISCONNECT and a CONNECTING request is
	 * posted for it. If no request can be built, or the device is a group with no members, a
	 * connected broadcast with an empty MAC tells listeners that nothing will connect.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent received) {
			String action = received.getAction();
			String mac = null;
			if (Constants.BROADCAST_DEVICE_BIND.equals(action)) {
				Bundle bundle = received.getExtras();
				if (bundle != null) {
					mac = bundle.getString("mac");
					Device device = app.getDeviceByMac(mac);
					if (device != null) {
						device.setState(DeviceState.DISCONNECT);
						if (device.getIsGroup() == Constants.IS_GROUP) {
							ArrayList<Device> list = app.getDevicesOfGroup(device
									.getGroupId());
							if (list != null && list.size() == 0) {
								Intent intent = new Intent(
										Constants.BROADCAST_DEVICE_CONNECTED);
								intent.putExtra("mac", "");
								mContext.sendBroadcast(intent);
							}
						}
					}
					Message m = Utils.packageDeviceMsg(app, mac,
							DeviceState.CONNECTING, null);
					if (m != null) {
						mHandler.sendMessage(m);
					} else {
						Intent intent = new Intent(Constants.BROADCAST_DEVICE_CONNECTED);
						intent.putExtra("mac", "");
						mContext.sendBroadcast(intent);
					}
				}
			}
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String mac = null;
			String str = null;
			Device d = null;
			try {
				// If parsing fails, mac, d and str stay null, and each case below copes with a
				// null device.
				JSONObject jsonObj = new JSONObject((String) msg.obj);
				mac = jsonObj.getString("mac");
				d = app.getDeviceByMac(mac);
				if (jsonObj.has("data")) {
					str = (String) jsonObj.get("data");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Message m;
			switch (msg.what) {
			case DeviceState.CONNECTING:
				// connect request; retried until Wi-Fi is connected
				if (!isWifiConnected()) {
					m = Utils.packageDeviceMsg(app, mac, DeviceState.CONNECTING, null);
					if (m != null) {
						// Re-posts the same request every 3 seconds until Wi-Fi comes up.
						this.sendMessageDelayed(m, 3000);
					}
					return;
				}

				// A device already past DISCONNECT is skipped, so a repeated request for a device
				// in mid-handshake does nothing.
				if (d != null && d.getState() == DeviceState.DISCONNECT) {
					if (apMode) {
						// In AP mode the switch to STA fires after 1 second unless a CONNECTED
						// message removes it first.
						SocketConnection.setMode(ModeEnum.MODE_AP);
						m = Utils.packageDeviceMsg(app, mac, DeviceState.CONNECT_MODE_SWITCH,
								null);
						if (m != null) {
							this.sendMessageDelayed(m, 1000);
						}
					} else {
						SocketConnection.setMode(ModeEnum.MODE_STA);
						m = Utils.packageDeviceMsg(app, mac, DeviceState.CONNECT_RETRY,
								null);
						if (m != null) {
							this.sendMessageDelayed(m, 3000);
						}
					}

					tryConnectDevice(d);
				}

				break;
			case DeviceState.CONNECT_RETRY:
				mContext.sendBroadcast(new Intent(Constants.BROADCAST_DEVICES_UPDATE));
				if (d != null) {
					// The count only grows to 3 (0→1→2→3). From then on every retry message shows
					// the failure toast instead, and no new connection request is posted here.
					int count = d.getRetryCnt();
					if (count < 3) {
						d.setRetryCnt(count + 1);
					} else {
						Toast.makeText(mContext, R.string.txt_connect_fail, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case DeviceState.HEATBEAT:
				// heartbeat, postponed while a firmware upgrade or preview runs
				if (app.getIsFirwareUpgrade() || app.getIsPreviewOngoging()) {
					m = Utils.packageDeviceMsg(app, mac, DeviceState.HEATBEAT,
							null);
					if (m != null) {
						// The heartbeat is postponed by HEART_BEAT_SECONDS × 1000 ms and checked
						// again.
						this.sendMessageDelayed(m, Constants.HEART_BEAT_SECONDS * 1000);
					}
				} else {
					if (d != null) {
						// Setting the state to HEATBEAT routes the device's reply to the heartbeat
						// branch of DATA_RECV, which schedules the next beat.
						d.setState(DeviceState.HEATBEAT);
					}
					Protocol.sendMsgToDevice(Protocol.HEARTBEAT, this);
				}
				break;
			case DeviceState.DATA_RECV:
				// device response: advance the handshake sequence
				if (d == null) {
					break;
				}
				// At each step the state is advanced before the next command is sent, so the reply
				// matches the new step. A failed parse sends nothing and the sequence stops there,
				// except for the handshake, which is resent.
				switch (d.getState()) {
				case DeviceState.HANDSHAKE:
					if (Protocol.parse(str)) {

						Calendar cal = Calendar.getInstance();
						// Calendar months start at zero, hence the +1. The date is zero-padded to
						// eight digits (year, month, day) and the time to six (hour, minute,
						// second).
						String strDate = String.format("%04d%02d%02d",
								cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH) + 1,
								cal.get(Calendar.DATE));
						String strTime = String.format("%02d%02d%02d",
								cal.get(Calendar.HOUR_OF_DAY),
								cal.get(Calendar.MINUTE),
								cal.get(Calendar.SECOND));
						d.setState(DeviceState.TIMEUPDATE);
						String msgToSend = String.format(Protocol.TIMEUPDATE, strDate,
								strTime);
						Protocol.sendMsgToDevice(d, msgToSend, this);
					} else {
						String msgToSend = String.format(Protocol.HANDSHAKE,
								0);
						Protocol.sendMsgToDevice(d, msgToSend, this);
					}
					break;
				case DeviceState.TIMEUPDATE:
					if (Protocol.parse(str)) {
						d.setState(DeviceState.TEMPERATUREGET);
						Protocol.sendMsgToDevice(d, Protocol.TEMPERATUREGET, this);
					}
					break;
				case DeviceState.TEMPERATUREGET:
					if (Protocol.parse(str)) {
						d.setState(DeviceState.VERSIONGET);
						Protocol.sendMsgToDevice(d, Protocol.VERSIONGET, this);
					}
					break;
				case DeviceState.VERSIONGET:
					if (Protocol.parse(str)) {

						d.setState(DeviceState.REPORTPROFILE);

						Protocol.sendMsgToDevice(d, Protocol.REPORTPROFILE, this);

						mContext.sendBroadcast(new Intent(Constants.BROADCAST_VERSION_UPDATE));
					}
					break;
				case DeviceState.REPORTPROFILE:
					if (Protocol.parse(str)) {
						// A single device counts as connected at once; a group qualifies only when
						// every member reports a connected state.
						boolean allConnected = true;
						if (d != null) {
							if (d.getIsGroup() == Constants.IS_GROUP) {
								ArrayList<Device> list = app
										.getDevicesOfGroup(d.getGroupId());
								if (list != null && list.size() > 0) {
									for (Device member : list) {
										if (!Utils.isDeviceConnected(member
												.getState())) {
											allConnected = false;
											break;
										}
									}
								}
							}

							if (allConnected) {
								d.setState(DeviceState.HEATBEAT);
								Intent intent = new Intent(
										Constants.BROADCAST_DEVICE_CONNECTED);
								intent.putExtra("mac", d.getMac());
								mContext.sendBroadcast(intent);
							}
						}

						// The heartbeat is scheduled even when some group members are not yet
						// connected.
						m = Utils.packageDeviceMsg(app, mac,
								DeviceState.HEATBEAT, null);
						if (m != null) {
							this.sendMessageDelayed(m, Constants.HEART_BEAT_SECONDS * 1000);
						}

						// Forwards the stored Wi-Fi setting only when the application holds a
						// non-empty one.
						String wifi = app.getWifiString();
						if (wifi != null && !wifi.isEmpty()) {
							Protocol.sendMsgToDevice(wifi, this);
						}
					}
					break;
				case DeviceState.HEATBEAT:
					// A failed parse schedules no new heartbeat, so heartbeats stop for this
					// device.
					if (Protocol.parse(str)) {
						m = Utils.packageDeviceMsg(app, mac,
								DeviceState.HEATBEAT, null);
						if (m != null) {
							this.sendMessageDelayed(m, Constants.HEART_BEAT_SECONDS * 1000);
						}
					}
					break;
				default:
					break;
				}
				break;
			case DeviceState.CONNECT_MODE_SWITCH:
				// Reached 1 second after an AP attempt only if no CONNECTED message cancelled it.
				connectBySTAMode();
				break;
			case DeviceState.CONNECTED:
				// connected: cancel the pending fallbacks and start the handshake
				removeMessages(DeviceState.CONNECT_MODE_SWITCH);
				removeMessages(DeviceState.CONNECT_RETRY);
				app.setTryingAPConnect(false);
				if (d != null) {
					// Drops queued heartbeats so they cannot go out during the new handshake.
					removeMessages(DeviceState.HEATBEAT);
					d.setState(DeviceState.HANDSHAKE);
					String strToSend = String.format(Protocol.HANDSHAKE,
							0);
					Protocol.sendMsgToDevice(d, strToSend, this);
				}
				Intent finishIntent = new Intent(Constants.BROADCAST_DEVICES_UPDATE);
				mContext.sendBroadcast(finishIntent);
				break;
			}
		}
	};
}
