/*
 * Stand-in for the EspTouch library (not served by any registry we reach): one light found by
 * EsptouchTask, or a single unsuccessful entry when none answered.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
	boolean isCancelled();

	boolean isSuc();

	/**
	 * The light's MAC as 12 hex digits without separators, for example "AABBCCDDEE01".
	 */
	String getBssid();

	InetAddress getInetAddress();
}
