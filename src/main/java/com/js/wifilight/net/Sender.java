/*
 * Routes connect, send and disconnect requests for single lights or light groups to
 * SocketConnection objects. These are kept per MAC address in a static map shared by every Sender,
 * and their socket work runs on one static pool of 15 threads. execute picks the action and falls
 * back to the active device when none is passed. For a group, doCreate and doSend store the
 * members and hand them to a Handler one member per message: connects are about 3 s apart and
 * sends about 100 ms apart. A send reaches only a MAC that already has a mapped connection, so
 * doCreate has to come before doSend.
 */
package com.js.wifilight.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.js.wifilight.Constants;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Device;
import com.js.wifilight.common.ActionEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sender {
	private static final String TAG = "WIFI";
	private WifiLightApplication app;
	private Context mContext;
	private Device activeDevice = null;
	/**
	 * Created by the first constructor and reused by all later instances; each connection's read
	 * loop keeps one of its threads busy while connected.
	 */
	private static ExecutorService fixedThreadPool;
	/**
	 * Maps a MAC to the newest connection made for it; entries are replaced on reconnect but never
	 * removed in this class.
	 */
	private static HashMap<String, SocketConnection> devicesMap;
	/**
	 * Members of the group last started by doCreate or doSend, read by both group walks.
	 */
	private ArrayList<Device> groupDevices = null;
	private Handler groupHandler;
	private int groupDeviceIndex = 0;
	private int groupSendIndex = 0;
	private String groupMsg;
	private Handler groupMsgHandler;
	/**
	 * The only message code, used by all three handlers, so removeMessages with it clears
	 * everything each one has pending.
	 */
	private static final int MSG_CONNECT_NEW = 0;
	/**
	 * Device whose MAC senderHandler broadcasts; overwritten by each setActiveDevice call that
	 * finds a device already active.
	 */
	private Device newDevice;
	

	public Sender(WifiLightApplication application, Context context) {
		this.app = application;
		this.mContext = context;
		if (fixedThreadPool == null) {
			fixedThreadPool = Executors.newFixedThreadPool(15);
		}
		if(devicesMap == null)
			devicesMap = new HashMap<String, SocketConnection>();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler groupConnectHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(groupDevices==null)
				return;
			// The group connect walks with groupDeviceIndex and groupHandler, a group send with
			// groupSendIndex and groupMsgHandler, so a send started meanwhile leaves them alone.
			if(groupDeviceIndex>groupDevices.size()-1)
				return;
			Device device = groupDevices.get(groupDeviceIndex);
			// A null member is skipped but still advances the index.
			if(device!=null)
			{
				SocketConnection socketConnection = new SocketConnection(device);
				socketConnection.setHandler(groupHandler);
				// A new connection for the same MAC replaces the map entry; the earlier one is
				// closed.
				SocketConnection old = devicesMap.put(device.getMac(), socketConnection);
				if(old!=null)
					fixedThreadPool.execute(old.disconnectRunnable);
				fixedThreadPool.execute(socketConnection.createRunnable);
			}
			groupDeviceIndex++;
			if(groupDeviceIndex<groupDevices.size())
				sendEmptyMessageDelayed(MSG_CONNECT_NEW, 3*1000);
			else
				return;
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler groupSendHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(groupDevices==null)
				return;
			if(groupSendIndex>groupDevices.size()-1)
				return;
			Device device = groupDevices.get(groupSendIndex);
			if(device!=null)
			{
				String mac = device.getMac();
				SocketConnection socketConnection = devicesMap.get(mac);
				if(socketConnection!=null)
				{
					// Replies from this member's read loop now go to groupMsgHandler, replacing
					// the handler set when it connected.
					socketConnection.setHandler(groupMsgHandler);
					socketConnection.setMsg(groupMsg);
					fixedThreadPool.execute(socketConnection.sendRunnable);
				}
			}
			groupSendIndex++;
			if(groupSendIndex<groupDevices.size())
				sendEmptyMessageDelayed(MSG_CONNECT_NEW, 100);
			else
				return;
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler senderHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Intent i = new Intent(Constants.BROADCAST_DEVICE_BIND);
			i.putExtra("mac", newDevice.getMac());
			mContext.sendBroadcast(i);
		}
	};
	
	/**
	 * Acts only when a device is already active: the old one is disconnected and the pending
	 * broadcast is restarted, so calls within 3 s of each other yield one broadcast. activeDevice
	 * itself is not changed here.
	 */
	public void setActiveDevice(Device device)
	{
		if(device==null)
			return;
		if(activeDevice!=null)
		{
			newDevice = device;
			doDisconnect(activeDevice);
			senderHandler.removeMessages(MSG_CONNECT_NEW);
			senderHandler.sendEmptyMessageDelayed(MSG_CONNECT_NEW, 3*1000);
		}
	}
	
	public Device getActiveDevice()
	{
		return this.activeDevice;
	}
	
	/**
	 * True only when an active device exists and Utils reports its stored state as connected.
	 */
	public boolean hasDeviceConnected()
	{
		if(this.activeDevice==null)
			return false;
		if(Utils.isDeviceConnected(activeDevice.getState()))
			return true;
		else
			return false;
	}
	
	/**
	 * A null device means the active device; with neither, nothing is done. Enum values other than
	 * these three do nothing.
	 */
	public void execute(Device device, ActionEnum action, String msg, Handler handler) {
		switch (action) {
		case CREATE:
			if(device!=null)
				doCreate(device, handler);
			else if(activeDevice!=null)
				doCreate(activeDevice, handler);
			// The passed device becomes active; a null one keeps the active device. For a group
			// this repeats what doCreate set.
			if(device!=null)
				activeDevice = device;
			break;
		case SEND:
			if(device!=null)
				doSend(device, msg, handler);
			else if(activeDevice!=null)
				doSend(activeDevice, msg, handler);
			break;
		case DISCONNECT:
			if(device!=null)
				doDisconnect(device);
			else if(activeDevice!=null)
				doDisconnect(activeDevice);
			// Cleared when the active device (or null for it) was passed.
			if(device==null || device==activeDevice)
				activeDevice = null;
			break;
		}
	}

	/**
	 * Connects a single light directly, or starts the timed walk over the group's members; a
	 * Device with any other group flag is ignored.
	 */
	private void doCreate(Device device, Handler handler)
	{
		if(device==null)
			return;
		if(device.getIsGroup() == Constants.IS_DEVICE)
		{
			SocketConnection socketConnection = new SocketConnection(device);
			socketConnection.setHandler(handler);
			// an earlier connection to the same MAC is closed, not just dropped from the map
			SocketConnection old = devicesMap.put(device.getMac(), socketConnection);
			if(old!=null)
				fixedThreadPool.execute(old.disconnectRunnable);
			fixedThreadPool.execute(socketConnection.createRunnable);
		}
		else if(device.getIsGroup() == Constants.IS_GROUP)
		{
			ArrayList<Device> devices = app.getDevicesOfGroup(device.getGroupId());
			// A missing or empty member list returns before activeDevice or the walk state change.
			if(devices==null || devices.size()==0)
				return;
			activeDevice = device;
			groupDevices = devices;
			groupDeviceIndex = 0;
			groupHandler = handler;
			groupConnectHandler.sendEmptyMessage(MSG_CONNECT_NEW);
		}
	}
	
	/**
	 * Writes to a single light's mapped connection, or starts the 100 ms walk over the group; a
	 * MAC with no mapped connection drops the message without notice.
	 */
	private void doSend(Device device, String msg, Handler handler)
	{
		if(device==null)
			return;
		if(device.getIsGroup() == Constants.IS_DEVICE)
		{
			String mac = device.getMac();
			SocketConnection socketConnection = devicesMap.get(mac);
			if(socketConnection!=null)
			{
				socketConnection.setMsg(msg);
				socketConnection.setHandler(handler);
				fixedThreadPool.execute(socketConnection.sendRunnable);
			}
		}
		else if(device.getIsGroup() == Constants.IS_GROUP)
		{
			ArrayList<Device> devices = app.getDevicesOfGroup(device.getGroupId());
			if(devices==null || devices.size()==0)
				return;
			activeDevice = device;
			groupDevices = devices;
			groupSendIndex = 0;
			groupMsgHandler = handler;
			groupSendHandler.sendEmptyMessage(MSG_CONNECT_NEW);
			groupMsg = msg;
		}
	}
	
	/**
	 * Closes the mapped connections of a light or of each group member. The map entries remain, so
	 * a later send finds a socket set to null and writes nothing.
	 */
	private void doDisconnect(Device device)
	{
		if(device==null)
			return;
		if(device.getIsGroup() == Constants.IS_DEVICE)
		{
			String mac = device.getMac();
			SocketConnection socketConnection = devicesMap.get(mac);
			if(socketConnection!=null)
				fixedThreadPool.execute(socketConnection.disconnectRunnable);
		}
		else if(device.getIsGroup() == Constants.IS_GROUP)
		{
			ArrayList<Device> devices = app.getDevicesOfGroup(device.getGroupId());
			if(devices==null || devices.size()==0)
				return;
			// members whose delayed connect is still pending are not connected after this
			groupConnectHandler.removeMessages(MSG_CONNECT_NEW);
			// A group send still waiting for its turn is handed to the remaining members now, so
			// that it goes out before their connections close.
			while (groupSendHandler.hasMessages(MSG_CONNECT_NEW)) {
				groupSendHandler.removeMessages(MSG_CONNECT_NEW);
				groupSendHandler.handleMessage(null);
			}
			// Members are looked up by MAC, so a member that was also connected on its own shares
			// this connection.
			for (Device member : devices) {
				if(member==null)
					continue;
				String mac = member.getMac();
				SocketConnection socketConnection = devicesMap.get(mac);
				if(socketConnection!=null)
					fixedThreadPool.execute(socketConnection.disconnectRunnable);
			}
		}
	}
	
	/**
	 * Closes by MAC alone, without checking the group flag, and keeps the map entry.
	 */
	public void deleteDevice(Device device)
	{
		if(device==null)
			return;
		String mac = device.getMac();
		SocketConnection socketConnection = devicesMap.get(mac);
		if(socketConnection!=null)
			fixedThreadPool.execute(socketConnection.disconnectRunnable);
	}
}
