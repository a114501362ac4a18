/*
 * Stand-in for the EspTouch library (not served by any registry we reach).
 */
package com.espressif.iot.esptouch.util;

public class TouchNetUtil {
	/**
	 * "aa:bb:cc:dd:ee:ff" gives its six bytes; null gives six zero bytes.
	 */
	public static byte[] parseBssid2bytes(String bssid) {
		byte[] bytes = new byte[6];
		if (bssid == null) {
			return bytes;
		}
		String[] parts = bssid.split(":");
		for (int i = 0; i < parts.length && i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
