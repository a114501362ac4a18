/*
 * Stand-in for the EspTouch library (not served by any registry we reach).
 */
package com.espressif.iot.esptouch.util;

import java.nio.charset.Charset;

public class ByteUtil {
	public static byte[] getBytesByString(String string) {
		if (string == null) {
			return new byte[0];
		}
		return string.getBytes(Charset.forName("UTF-8"));
	}
}
