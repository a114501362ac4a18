/*
 * Network role of the link, station mode or access-point mode.
 */
package com.js.wifilight.common;

/**
 * 网络类型，AP和STA
 */
public enum ModeEnum {
	MODE_STA, MODE_AP;
}
