/*
 * Two device connection states, separate from the int codes in DeviceState.
 */
package com.js.wifilight.common;

/**
 * 设备状态
 */
public enum DeviceEnum {
	DISCONNECTED0, CONNECTED0;
}
