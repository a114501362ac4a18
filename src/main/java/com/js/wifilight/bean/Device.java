/*
 * Holds one light or one group: its id, MAC, display name, IP, connection state and group
 * membership, plus a retry counter. A new instance starts disconnected, marked as a single device
 * and outside any group; callers use clone when they need an independent snapshot.
 */
package com.js.wifilight.bean;

import com.js.wifilight.Constants;

/**
 * A light, or a group of lights (isGroup 1), as stored in the device table.
 * state: 0 not connected, 1 connecting, 2 connected.
 */
public class Device implements Cloneable {
	private int id = 0;
	private String name;
	private int state = DeviceState.DISCONNECT;
	private String mac;
	private String ip;
	private int isGroup = Constants.IS_DEVICE;
	private int groupId = Constants.DEVICE_NOT_INGROUP;
	/**
	 * Starts at 0; only the setter changes it.
	 */
	private int retryCnt = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(int isGroup) {
		this.isGroup = isGroup;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getRetryCnt() {
		return retryCnt;
	}

	public void setRetryCnt(int retryCnt) {
		this.retryCnt = retryCnt;
	}

	/**
	 * Object.clone copies the fields shallowly. Every field is a primitive or an immutable String,
	 * so the copy shares nothing that can change under the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
